/*
 * Carries one item between FeedDatabase and the list screens. The private fields mirror the
 * FeedItem columns, and the public fields hold transient download and playback state that no query
 * writes. compare and applyChange work as a pair on the user-visible state: compare spots a
 * difference from a fresh copy such as one from FeedDatabase.reloadFeedItems, and applyChange
 * copies it over. Content and transient fields are left untouched by both.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/**
 * A row of the FeedItem table. The public fields hold the download and playback state the list
 * shows; they are not stored.
 */
public class FeedItem {
    public enum FlagEnum {None, New, Updated}

    /**
     * Starts at -2 on every new instance, including the instances readItems builds. It is not a
     * column, so a reloaded copy starts over at this value.
     */
    public int DownloadState = -2;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;
    /**
     * Null until stored; insertFeedItem sets it from the new row id.
     */
    private Long feedItemId;
    /**
     * setFeed overwrites this value, but setFeedId does not touch feed.
     */
    private Long feedId;
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String author;
    /**
     * FeedDatabase stores this as epoch milliseconds, and null is stored as NULL.
     */
    private Date pubDate;
    private String enclosureLink;
    private String enclosureType;
    private Long enclosureLength;
    private String mediaUrl;
    private String thumbnail;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * FeedDatabase writes this only on insert and through setEnclosurePosition, never in
     * updateFeedItem.
     */
    private Integer enclosureCurrentPosition;
    private Integer enclosureDuration;
    /**
     * Defaults to None, which readItems also uses for a NULL Flag column.
     */
    private FlagEnum flag = FlagEnum.None;

    /**
     * True when the state the list shows is the same in both: read, star, deleted, enclosure
     * position and duration.
     */
    public boolean compare(FeedItem other, ApplicationContext appContext) {
        // Title, link, flag and the other content fields are not compared, so a refetch that only
        // changes text compares equal. Objects.equals treats two nulls as equal.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition)
                && Objects.equals(enclosureDuration, other.enclosureDuration);
    }

    /**
     * Takes over the state that compare looks at.
     */
    public void applyChange(FeedItem other) {
        // Copies exactly the five fields compare checks, so afterwards compare against other
        // returns true.
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
        enclosureDuration = other.enclosureDuration;
    }

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public Feed getFeed() {
        return feed;
    }

    /**
     * Also takes the feed's id as the item's feed id.
     */
    public void setFeed(Feed feed) {
        this.feed = feed;
        // A null feed leaves feedId as it was; readItems relies on this when an item's feed row is
        // missing.
        if (feed != null) this.feedId = feed.getFeedId();
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    public Long getEnclosureLength() {
        return enclosureLength;
    }

    public void setEnclosureLength(Long enclosureLength) {
        this.enclosureLength = enclosureLength;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public FlagEnum getFlag() {
        return flag;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }
}
