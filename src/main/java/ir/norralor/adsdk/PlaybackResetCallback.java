/*
 * Serves as an ApiRequestTask callback that clears AdShowActivity.atPlaying on success or failure,
 * ignoring the response.
 */
package ir.norralor.adsdk;

final class PlaybackResetCallback implements ApiRequestTask.ApiCallback {

    @Override
    public final void onResult(String result) {
        AdShowActivity.atPlaying = false;
    }

    @Override
    public final void onFailure() {
        AdShowActivity.atPlaying = false;
    }
}
