// Stand-in for the Facebook Audience Network SDK (not served here): the error handed to
// AdListener.onError. This stand-in never reports one.
package com.facebook.ads;

public class AdError {
}
