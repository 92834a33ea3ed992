package com.rentevan.cornerpets;

public final class R {
    private R() {}
    public static final class drawable { private drawable() {} public static int pet_icon = 2130771968; }
}
