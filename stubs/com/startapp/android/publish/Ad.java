// Stand-in for the StartApp SDK (not served here): an ad request, the type AdEventListener
// receives.
package com.startapp.android.publish;

public abstract class Ad {
}
