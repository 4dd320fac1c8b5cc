/*
 * Callbacks an implementer receives with the ad unit as it loads, shows, is clicked, closes or
 * fails.
 */
package com.sigmob.sdk.rewardVideoAd;

import com.sigmob.sdk.base.common.r;
import com.sigmob.sdk.base.models.BaseAdUnit;

interface RewardVideoAdListener extends r {

    void onAdError(BaseAdUnit adUnit, String message);

    void onAdLoaded(BaseAdUnit adUnit);

    void onAdShow(BaseAdUnit adUnit);

    void onAdClick(BaseAdUnit adUnit);

    void onAdClose(BaseAdUnit adUnit);
}
