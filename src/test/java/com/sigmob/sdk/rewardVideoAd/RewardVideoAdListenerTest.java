/*
 * Checks by reflection that RewardVideoAdListener is assignable to r and declares public onAdError
 * taking a BaseAdUnit and a String, plus onAdLoaded, onAdShow, onAdClick and onAdClose each taking
 * a BaseAdUnit.
 */
package com.sigmob.sdk.rewardVideoAd;

import static org.junit.Assert.assertTrue;

import com.sigmob.sdk.base.common.r;
import com.sigmob.sdk.base.models.BaseAdUnit;

import java.util.List;

import org.junit.Test;

public class RewardVideoAdListenerTest {
    @Test
    public void isTheSdksListenerWithACallbackForEachAdEvent() throws NoSuchMethodException {
        assertTrue(r.class.isAssignableFrom(RewardVideoAdListener.class));
        // getMethod throws NoSuchMethodException when a signature is absent, which fails the test.
        RewardVideoAdListener.class.getMethod("onAdError", BaseAdUnit.class, String.class);
        for (String name : List.of("onAdLoaded", "onAdShow", "onAdClick", "onAdClose")) {
            RewardVideoAdListener.class.getMethod(name, BaseAdUnit.class);
        }
    }
}
