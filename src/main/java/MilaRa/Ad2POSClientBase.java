package MilaRa;

import QuasaLix.AdInfo;

/**
 * The advertising client: gives the next ad for a station and location and records its use.
 */
public interface Ad2POSClientBase {
    AdInfo getNextAd(String station, String location);
    void useAd(AdInfo ad);
}
