// Stand-in for the AdMob SDK: an ad request (no targeting options are used).
package com.google.ads;

public class AdRequest {
}
