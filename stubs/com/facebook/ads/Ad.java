// Stand-in for the Facebook Audience Network SDK (not served here): an ad object, the type the
// listener callbacks receive.
package com.facebook.ads;

public interface Ad {
}
