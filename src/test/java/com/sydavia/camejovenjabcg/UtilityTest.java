/*
 * Checks three helpers on the JVM under Robolectric: XmlElement turning markup into a tree whose
 * lookups by name and type ignore case, OnControlledClickListener dropping a click that comes too
 * soon after an earlier one, and TilesFragment showing only full rows of tiles, each opening its
 * own page in a WebFragment. The tiles test uses AppTest's launch and shown to start MainActivity
 * and reach the fragment on screen.
 */
package com.sydavia.camejovenjabcg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sydavia.camejovenjabcg.fragments.TilesFragment;
import com.sydavia.camejovenjabcg.fragments.WebFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UtilityTest extends AppTest {

    @Test
    public void xmlElementBuildsTheTree() throws Exception {
        // The feed holds a declaration, attributes, a dotted type, CDATA and an entity, so one
        // parse goes through each kind of content.
        XmlElement feed = new XmlElement("<?xml version=\"1.0\"?>\n<feed version=\"2\">\n"
                + "  <item type=\"a.b.Video\"><title>First</title><body><![CDATA[<b>bold</b>]]></body></item>\n"
                + "  <item type=\"Photo\"><title>Fish &amp; chips</title></item>\n</feed>");
        assertEquals("feed", feed.getName());
        assertEquals("2", feed.getAttribute("version"));
        assertEquals(2, feed.numOfChildren());
        // Child indexes start at 0, so index 2 of two children is past the end and gives null
        // rather than throwing.
        assertNull(feed.getChild(2));
        // Lookup by name ignores case and gives the first match, here the Video item.
        XmlElement video = feed.getChildByName("ITEM");
        assertSame(feed, video.getParent());
        // The type drops the dotted prefix of the attribute: "a.b.Video" gives "Video".
        assertEquals("Video", video.getType());
        assertEquals("First", video.getTextFromChild("title"));
        // CDATA text comes back as written, its tags not parsed into children.
        assertEquals("<b>bold</b>", video.getChild(1).getText());
        assertEquals("Fish & chips", feed.getChildByType("photo").getTextFromChild("title"));
        // &nbsp; is removed rather than turned into a space, so the two words end up joined.
        assertEquals("Fishchips", new XmlElement("<title>Fish&nbsp;chips</title>").getText());
        // A child cut short or broken stops the whole parse; on another thread, so that a parse that never ends fails.
        assertEquals(0, CompletableFuture.supplyAsync(() -> new XmlElement("<feed><item><title>First")).get(5, TimeUnit.SECONDS).numOfChildren());
        // The broken second item ends the parse, so only the empty first item is kept.
        assertEquals(1, CompletableFuture.supplyAsync(() -> new XmlElement("<feed><item/><item <</item></feed>")).get(5, TimeUnit.SECONDS).numOfChildren());
    }

    @Test
    public void controlledClickDropsClicksWithinTheInterval() {
        final List<View> clicks = new ArrayList<>();
        View view = new View(RuntimeEnvironment.getApplication());
        // Two separate listeners: the second one's click right after the first one's is dropped,
        // so all instances share the time of the last click.
        OnControlledClickListener first = new OnControlledClickListener() {
            @Override
            public void onControlledClick(View v) {
                clicks.add(v);
            }
        };
        OnControlledClickListener second = new OnControlledClickListener() {
            @Override
            public void onControlledClick(View v) {
                clicks.add(v);
            }
        };
        first.onClick(view);
        second.onClick(view);
        assertEquals(1, clicks.size());
        // Moving the main looper's clock on by 300 ms is enough for the interval to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        second.onClick(view);
        assertEquals(2, clicks.size());
    }

    @Test
    public void tilesShowFullRowsAndOpenTheirOwnItem() throws Exception {
        MainActivity activity = launch(null);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, TilesFragment.newInstance(Config.menuItems)).commitNow();
        List<TextView> shownTiles = new ArrayList<>();
        // Touchable views that are not visible are left out, so only tiles on screen are counted.
        for (View view : shown(activity).getView().getTouchables()) {
            if (view.getVisibility() == View.VISIBLE) {
                shownTiles.add((TextView) view);
            }
        }
        // 7 items make two full rows
        assertEquals(6, shownTiles.size());
        assertEquals("About us", shownTiles.get(1).getText().toString());
        // Compound drawable index 1 is the top one, so the tile shows its icon above its title.
        assertNotNull(shownTiles.get(1).getCompoundDrawables()[1]);

        // Clicking a tile swaps in a WebFragment for that tile's address; idling the main looper
        // lets the fragment change run before the check.
        shownTiles.get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.example.com/about",
                shadowOf(((WebFragment) shown(activity)).webView).getLastLoadedUrl());
    }
}
