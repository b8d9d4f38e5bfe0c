package com.lorvevik.launchres;

public final class R {
    private R() {
    }
}
