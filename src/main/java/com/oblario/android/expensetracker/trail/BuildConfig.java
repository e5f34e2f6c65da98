package com.oblario.android.expensetracker.trail;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
