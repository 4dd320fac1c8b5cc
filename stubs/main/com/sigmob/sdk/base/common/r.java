// Stand-in for the ad SDK's base listener type, which is not rebuilt here; the project calls none of its members.
package com.sigmob.sdk.base.common;

public interface r {
}
