/*
 * App-wide flags from the MetadataSetting object; a key missing from the JSON leaves its flag
 * false.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowDelete;
    public boolean IsAllowPodcastDownload;
    public boolean IsAllowHideRead;
    public boolean IsAllowSwitchLayout;
}
