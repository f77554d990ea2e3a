// Stand-in for Tapstream's Config (an install attribution service): no settings are read.
package com.tapstream.sdk;

public class Config {
}
