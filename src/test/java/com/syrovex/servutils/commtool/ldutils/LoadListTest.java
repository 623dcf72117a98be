/*
 * Checks that a LoadList's checksum survives a Gson round trip and catches a field changed without
 * EditedEnd. It also checks that IsAllFinish tells a list with an unfinished entry from a fully
 * finished one.
 */
package com.syrovex.servutils.commtool.ldutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadListTest {

    private static LoadList.LoadInfo info(String xid, String finish) {
        LoadList.LoadInfo info = new LoadList.LoadInfo();
        info.setXID(xid);
        info.setUrl("http://127.0.0.1/" + xid);
        info.setFinish(finish);
        return info;
    }

    @Test
    public void checksumSurvivesGsonAndCatchesAChangedField() {
        ArrayList<LoadList.LoadInfo> infos = new ArrayList<>();
        infos.add(info("A", LoadList.YES));
        infos.add(info("B", LoadList.NO));
        LoadList list = new LoadList();
        list.setInfoList(infos);
        // EditedEnd stores the checksum that IsContRight later checks, so it must run after the
        // last change.
        list.EditedEnd();

        Gson gson = new Gson();
        LoadList read = gson.fromJson(gson.toJson(list), LoadList.class);
        assertTrue(read.IsContRight());
        assertEquals("http://127.0.0.1/B", read.getLoadInfo("B").getUrl());
        assertNull(read.getLoadInfo("C"));
        // B is not finished, which gives 1. Once every entry is YES, the result is -1.
        assertEquals(1, read.IsAllFinish());

        // setCurrPos alone leaves the stored checksum stale.
        read.getLoadInfo("B").setCurrPos("10240");
        assertFalse(read.IsContRight());
        read.getLoadInfo("B").setFinish(LoadList.YES);
        read.EditedEnd();
        assertTrue(read.IsContRight());
        assertEquals(-1, read.IsAllFinish());
    }
}
