package com.duowan.asc;

public final class BuildConfig {
}
