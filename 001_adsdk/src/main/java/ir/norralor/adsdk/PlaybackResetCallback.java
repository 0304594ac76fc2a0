package ir.norralor.adsdk;

final class PlaybackResetCallback implements AdResponseListener {

    @Override
    public final void onResult(String result) {
        AdShowActivity.atPlaying = false;
    }

    @Override
    public final void onFailure() {
        AdShowActivity.atPlaying = false;
    }
}
