package com.cymevan.fazmais.dao.impl;

import static org.junit.Assert.*;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.models.Menu;
import com.cymevan.fazmais.vo.CargaBuyingButtonVO;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu tree queries the menu screens and the secret carga rest on, on the seeded database. */
@RunWith(RobolectricTestRunner.class)
public class MenuDAOTest {

    private static List<String> ids(List<Menu> menus) {
        return menus.stream().map(Menu::getMenuId).collect(Collectors.toList());
    }

    @After
    public void tearDown() {
        MyApplication.database.close();
    }

    @Test
    public void queriesAndSecretEntryOnTheSeededTree() {
        MenuDAO menus = new MenuDAO(MyApplication.database);
        assertEquals(Arrays.asList("11", "12", "13"), ids(menus.getChildren("1")));
        assertEquals(Arrays.asList("131", "132"), ids(menus.getChildren("13")));
        assertEquals(Arrays.asList(), ids(menus.getChildren("131")));

        Menu leaf = menus.findById("131");
        assertEquals("80 0B", leaf.getFunction());
        assertEquals("13", leaf.getParentMenuId());
        assertEquals(CargaBuyingButtonVO.ONLY_PARTIALL_BUYING, leaf.getCargaBuyingButton());
        assertNull(menus.findById("1"));

        // The level holding the given id: it and its siblings; nothing above the top ids.
        assertEquals(Arrays.asList("11", "12", "13"), ids(menus.getParentAndSibilings("13")));
        assertEquals(Arrays.asList("131", "132"), ids(menus.getParentAndSibilings("131")));
        assertEquals(Arrays.asList(), ids(menus.getParentAndSibilings("1")));

        // The secret carga goes under "3" once, however often it is added.
        assertEquals(Arrays.asList("31", "32"), ids(menus.getChildren("3")));
        menus.addSecretMenu();
        menus.addSecretMenu();
        assertEquals(Arrays.asList("31", "32", "39"), ids(menus.getChildren("3")));
        assertEquals("80 12", menus.findById("39").getFunction());
    }
}
