// Stand-in for the StartApp ad SDK's Ad (not served): the type its listener callbacks take.
package com.startapp.android.publish;

public abstract class Ad {
}
