/*
 * Empty marker interface that declares no methods or constants.
 */
package com.welsano.apps.auto.update.ads2;

public interface AdMarker {
}
