package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.util.JsonUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The catalogue list the server sends carries each category with its products; both are read
 * from the JSON names and written back under the same names.
 */
public class CatalogueJsonTest {

    private static final String CATALOGUE = "{\"catalogueId\":3,\"catalogueName\":\"English\",\"categories\":["
            + "{\"categoryId\":7,\"categoryName\":\"Basics\",\"categoryDescription\":\"First steps\","
            + "\"catalogueId\":3,\"sortKey\":2,\"products\":[{\"productId\":11,\"productName\":\"Greetings\"}]}]}";

    @Test
    public void categoriesAndTheirProductsSurviveARoundTrip() {
        Catalogue parsed = JsonUtils.fromJson(CATALOGUE, Catalogue.class);
        Catalogue again = JsonUtils.fromJson(JsonUtils.toJson(parsed), Catalogue.class);

        Category category = again.getCategories().get(0);
        assertEquals(7, category.getCategoryId());
        assertEquals("Basics", category.getCategoryName());
        assertEquals("First steps", category.getCategoryDescription());
        assertEquals(3, category.getCatalogueId());
        assertEquals(2, category.getSortKey());
        assertEquals(11, category.getProducts().get(0).getProductId());
    }

    @Test
    public void aFieldIsReadFromAReplyOrFallsBackToTheDefault() {
        assertEquals("Basics", JsonUtils.getField("{\"userName\":\"Basics\"}", "userName", null));
        assertEquals("7", JsonUtils.getField("{\"userName\":7}", "userName", null));
        assertNull(JsonUtils.getField("{\"userName\":null}", "userName", null));
        assertEquals("-", JsonUtils.getField("not json", "userName", "-"));
    }
}
