package com.netease.mobsec.grow;

// Handed on to the library extractor
public interface Logger {
}
