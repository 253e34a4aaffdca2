/*
 * Adapts updateLocalCommunityImage to a (String) -> Boolean callback and returns whatever that
 * method returns.
 */
package com.ixmerio.app

import com.ixmerio.app.tokenlaunch.TokenLaunchUiController

private class UpdateLocalCommunityImageRef(
    private val receiver: TokenLaunchUiController,
) : (String) -> Boolean {
    override fun invoke(image: String): Boolean = receiver.updateLocalCommunityImage(image)
}
