// Stand-in for the ad element of the Smart AdServer SDK (its shrunk name for the loaded ad): the stand-in loads no ad, so none is ever made.
package com.smartadserver.android.library.d;

/**
 * A loaded ad.
 */
public class a_2 {
}
