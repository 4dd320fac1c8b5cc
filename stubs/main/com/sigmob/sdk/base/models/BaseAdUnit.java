// Stand-in for the ad SDK's ad unit, which is not rebuilt here; the project calls none of its members.
package com.sigmob.sdk.base.models;

public class BaseAdUnit {
}
