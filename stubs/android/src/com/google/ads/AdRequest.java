// Stand-in for AdMob's AdRequest, which no registry serves: a plain holder.
package com.google.ads;

/**
 * Holds nothing here, while AdMob's AdRequest carries targeting such as keywords.
 */
public class AdRequest {
}
