/*
 * Reports video playback to the Comscore analytics library, gated at every call by a flag read
 * from the structure that EstructuraManager returns. initComscoreLibrary configures and starts the
 * global Analytics client. createStreamingAnalytics builds the one StreamingAnalytics tracker that
 * the other methods share. The session, play, pause, end and metadata calls then act on that
 * tracker, so they do nothing until it exists. Metadata is built from Item objects for on-demand
 * or live content, and every step swallows exceptions, so a tracking failure never reaches the
 * caller.
 */
package com.sytenex.androidtv.Singleton;

import android.content.Context;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.comscore.UsagePropertiesAutoUpdateMode;
import com.comscore.streaming.ContentDistributionModel;
import com.comscore.streaming.ContentMediaFormat;
import com.comscore.streaming.ContentMetadata;
import com.comscore.streaming.ContentType;
import com.comscore.streaming.StreamingAnalytics;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Estructura.Estructura;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.EstructuraManager;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ComscoreSingleton {

    /**
     * Lazily created shared instance; getInstance creates it on first use and returns the same
     * object afterwards.
     */
    private static ComscoreSingleton mInstance = null;
    /**
     * Stays null until createStreamingAnalytics runs while the stats flag is on, and every later
     * playback call checks it for null before use.
     */
    private StreamingAnalytics streamingAnalytics;
    /**
     * Used as the unique id for every live stream, while on-demand content takes its id from the
     * second Item passed to setVodMetadata.
     */
    private static final String LIVE_UNIQUE_ID = "28781";
    /**
     * Station codes that getVodMetadata and getLiveMetadata send in place of the channel names
     * they match.
     */
    private static final String STATION_LA_1 = "1";
    private static final String STATION_LA_2 = "2";
    private static final String STATION_24H = "5001";
    private static final String STATION_TDP = "5144";
    private static final String STATION_CLAN = "5065";

    /**
     * Not synchronized, so the lazy creation assumes calls come from a single thread.
     */
    public static ComscoreSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new ComscoreSingleton();
        }
        return mInstance;
    }

    /**
     * Registers the publisher configuration, sets the application name from the app_name string
     * resource, and only then starts Analytics, because the configuration must be in place before
     * start. Any exception, such as a bad context, is silently ignored.
     */
    public void initComscoreLibrary(Context mContext) {
        try {
            Map<String, String> labels = new HashMap<String, String>();
            // Persistent label attached to every event sent for this publisher.
            labels.put("cs_ucfr", "1");
            PublisherConfiguration pubConfig = new PublisherConfiguration.Builder()
                    .publisherId("20296420")
                    .persistentLabels(labels)
                    .secureTransmission(false)
                    .build();

            Analytics.getConfiguration().addClient(pubConfig);
            Analytics.getConfiguration().setApplicationName(mContext.getString(R.string.app_name));
            Analytics.getConfiguration().setUsagePropertiesAutoUpdateMode(UsagePropertiesAutoUpdateMode.FOREGROUND_AND_BACKGROUND);
            // Usage properties refresh in both foreground and background at this interval, which
            // the library takes in milliseconds.
            Analytics.getConfiguration().setUsagePropertiesAutoUpdateInterval(1000);
            Analytics.start(mContext);
        } catch (Exception ex) {

        }
    }

    /**
     * Builds the tracker only when the structure and its stats exist and the Comscore flag is set,
     * so with the flag off every later playback call stays a no-op.
     */
    public void createStreamingAnalytics() {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null &&
                estructura.getStats() != null && estructura.getStats().getComscore()) {

                // Each call replaces any earlier tracker, and later calls act on the newest one.
                streamingAnalytics = new StreamingAnalytics();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Needs createStreamingAnalytics to have run first; the flag is checked again here, so turning
     * it off at runtime stops reporting even while a tracker exists.
     */
    public void createPlayBackSession() {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null &&
                estructura.getStats() != null && estructura.getStats().getComscore()) {

                if (streamingAnalytics != null) {
                    streamingAnalytics.createPlaybackSession();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same flag and null guards as the other playback events; it forwards the play state to the
     * current tracker.
     */
    public void notifyPlay() {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null &&
                estructura.getStats() != null && estructura.getStats().getComscore()) {

                if (streamingAnalytics != null) {
                    streamingAnalytics.notifyPlay();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Forwards a pause under the same guards.
     */
    public void notifyPause() {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null &&
                estructura.getStats() != null && estructura.getStats().getComscore()) {

                if (streamingAnalytics != null) {
                    streamingAnalytics.notifyPause();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Forwards the end of playback under the same guards.
     */
    public void notifyEnd() {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null &&
                estructura.getStats() != null && estructura.getStats().getComscore()) {

                if (streamingAnalytics != null) {
                    streamingAnalytics.notifyEnd();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * item supplies the descriptive fields and itemKantar only the unique id; a null itemKantar
     * leaves the id as the placeholder.
     */
    public void setVodMetadata(Item item, Item itemKantar) {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null &&
                estructura.getStats() != null && estructura.getStats().getComscore()) {

                if (streamingAnalytics != null) {
                    // A null result means the flag was off, item was null or building failed, and
                    // then the tracker keeps whatever metadata it had.
                    ContentMetadata md = getVodMetadata(item, itemKantar);
                    if (md != null) {
                        streamingAnalytics.setMetadata(md);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Live variant of setVodMetadata; it sets metadata only when getLiveMetadata returns a
     * non-null result.
     */
    public void setLiveMetadata(Item item) {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null &&
                estructura.getStats() != null && estructura.getStats().getComscore()) {

                if (streamingAnalytics != null) {
                    ContentMetadata md = getLiveMetadata(item);
                    if (md != null) {
                        streamingAnalytics.setMetadata(md);
                    }
                }

            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns null when the flag is off, when item is null, or when any step throws, for example a
     * malformed emission date.
     */
    private ContentMetadata  getVodMetadata(Item item, Item itemKantar) {
        ContentMetadata metadata = null;
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null &&
                estructura.getStats() != null && estructura.getStats().getComscore()) {

                if (item != null) {
                    String channelPer = null;
                    if (item.getProgramInfo() != null) {
                        channelPer = item.getProgramInfo().getChannelPermalink();
                    }

                    // "*null" is the placeholder this code sends whenever a field has no value.
                    String station = "*null";
                    if (channelPer != null) {
                        // Normalises the permalink so it can match the switch keys; for example
                        // "La 1" loses its space to give "La1", then becomes "la1", which maps to
                        // STATION_LA_1.
                        station = channelPer.replace(" ", "");
                        station = station.toLowerCase();
                    }

                    // Keeps the normalised channel name as the station title before station is
                    // overwritten with a numeric code.
                    String stationTitle = station;
                    switch (station) {
                        case "la1":
                            station = STATION_LA_1;
                            break;

                        case "la2":
                            station = STATION_LA_2;
                            break;

                        case "24h":
                        case "24horas":
                            station = STATION_24H;
                            break;

                        case "tdp":
                        case "teledeporte":
                            station = STATION_TDP;
                            break;

                        case "clan":
                            station = STATION_CLAN;
                            break;

                        // An unrecognised channel, or a missing permalink, sends the placeholder
                        // code while stationTitle keeps the normalised name.
                        default:
                            station = "*null";
                            break;
                    }

                    DateTime dateTime = null;
                    // Parses the emission date as day-month-year with 24-hour time; text in any
                    // other shape throws, and the catch below makes the whole method return null.
                    if (item.getDateOfEmission() != null && !item.getDateOfEmission().isEmpty()) {
                        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss");
                        dateTime = DateTime.parse(item.getDateOfEmission(), formatter);
                    } else {
                        // Without an emission date, the current time in the Europe/Madrid zone is
                        // used, so the airing date is today's date there.
                        dateTime = DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")));
                    }

                    DateTime datetimeProduction = null;
                    if (item.getDateOfEmission() != null && !item.getDateOfEmission().isEmpty()) {
                        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss");
                        datetimeProduction = DateTime.parse(item.getDateOfEmission(), formatter);
                    } else {
                        datetimeProduction = DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")));
                    }

                    // Passed unchanged to length(); the code does not convert units.
                    long duration = item.getDuration();

                    String episodeTitle = "*null";
                    if (item.getLongTitle() != null) {
                        episodeTitle = item.getLongTitle();
                    }

                    String programTitle = "*null";
                    if (item.getProgramInfo() != null) {
                        programTitle = item.getProgramInfo().getTitle();
                    }

                    // Sent as its decimal string, so an unset number appears as whatever value
                    // getEpisode returns.
                    int episodeNumber = item.getEpisode();

                    // Joins the genre names with ", " and no trailing separator; for genres "A"
                    // and "B" the loop appends "A", then ", ", then "B", giving "A, B".
                    StringBuilder genero = new StringBuilder();
                    if (item.getGeneros() != null && !item.getGeneros().isEmpty()) {
                        for (int i =0; i < item.getGeneros().size(); i++) {
                            genero.append(item.getGeneros().get(i).getGeneroInf());

                            if (i < ( item.getGeneros().size() - 1 )) {
                                genero.append(", ");
                            }
                        }

                    } else {
                        genero.append("*null");
                    }

                    // C4 becomes a fixed marker only when the main topic contains that keyword in
                    // any letter case, and otherwise stays the placeholder.
                    String c4 = "*null";
                    if (item.getMainTopic() != null && item.getMainTopic().toLowerCase().contains("playz")) {
                        c4 = "playz";
                    }
                    String uniqueId = "*null";
                    if (itemKantar != null) {
                        uniqueId = itemKantar.getKantar();
                    }

                    // Combines the parsed date fields, where year, month and day go to the airing
                    // date and hour and minute go to the production time, with fixed
                    // classification, media format, distribution and publisher values.
                    metadata = new ContentMetadata.Builder()
                            .uniqueId(uniqueId)
                            .dictionaryClassificationC3("RTVE")
                            .dictionaryClassificationC4(c4)
                            .stationCode(station)
                            .stationTitle(stationTitle)
                            .dateOfTvAiring(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth())
                            .timeOfProduction(datetimeProduction.getHourOfDay(), datetimeProduction.getMinuteOfHour())
                            .length(duration)
                            .episodeTitle(episodeTitle)
                            .mediaFormat(ContentMediaFormat.FULL_CONTENT_GENERIC)
                            .distributionModel(ContentDistributionModel.TV_AND_ONLINE)
                            .publisherName("RTVE")
                            .programTitle(programTitle)
                            .episodeNumber(String.valueOf(episodeNumber))
                            .genreName(genero.toString())
                            .mediaType(ContentType.SHORT_FORM_ON_DEMAND)
                            .carryTvAdvertisementLoad(false)
                            .build();
                }
            }
        } catch (Exception e) {

        }
        // Stays null on every path that skips the builder or throws before it finishes.
        return metadata;
    }

    /**
     * Builds live metadata with the fixed LIVE_UNIQUE_ID and ContentType.LIVE, and omits the
     * airing, production, length and genre fields used for on-demand content.
     */
    private ContentMetadata  getLiveMetadata(Item item) {
        ContentMetadata metadata = null;
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null &&
                estructura.getStats() != null && estructura.getStats().getComscore()) {

                if (item != null) {
                    // Matches the raw channel name case-insensitively without removing spaces,
                    // unlike the on-demand path; for example "24H" and "24horas" both map to
                    // STATION_24H, while "La 1" stays the placeholder.
                    String station = "*null";
                    if (item.getCanal() != null) {
                        if (item.getCanal().equalsIgnoreCase("la1")) {
                            station = STATION_LA_1;
                        } else if (item.getCanal().equalsIgnoreCase("la2")) {
                            station = STATION_LA_2;
                        } else if (item.getCanal().equalsIgnoreCase("tdp") || item.getCanal().equalsIgnoreCase("teledeporte")) {
                            station = STATION_TDP;
                        } else if (item.getCanal().equalsIgnoreCase("24Horas") || item.getCanal().equalsIgnoreCase("24H")) {
                            station = STATION_24H;
                        } else if (item.getCanal().equalsIgnoreCase("Clan")) {
                            station = STATION_CLAN;
                        }
                    }

                    // The title fills both the episode and program titles, and the raw channel
                    // name becomes the publisher name; either may be null if the item lacks it.
                    String episodeTitle = item.getTitulo();
                    String publisherName = item.getCanal();
                    String programTitle = item.getTitulo();
                    int episodeNumber = item.getEpisode();
                    String c4 = "*null";
                    if (item.getMainTopic() != null && item.getMainTopic().toLowerCase().contains("playz")) {
                        c4 = "playz";
                    }

                    metadata = new ContentMetadata.Builder()
                            .uniqueId(LIVE_UNIQUE_ID)
                            .dictionaryClassificationC3("RTVE")
                            .dictionaryClassificationC4(c4)
                            .stationCode(station)
                            .episodeTitle(episodeTitle)
                            .mediaFormat(ContentMediaFormat.FULL_CONTENT_GENERIC)
                            .distributionModel(ContentDistributionModel.TV_AND_ONLINE)
                            .publisherName(publisherName)
                            .programTitle(programTitle)
                            .episodeTitle(episodeTitle)
                            .episodeNumber(String.valueOf(episodeNumber))
                            .mediaType(ContentType.LIVE)
                            .carryTvAdvertisementLoad(false)
                            .build();
                }
            }
        } catch (Exception e) {

        }
        // Null when the flag is off, when item is null, or when building throws.
        return metadata;
    }
}
