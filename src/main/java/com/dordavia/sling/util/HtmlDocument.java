package com.dordavia.sling.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.util.Iterator;

/**
 * Wrapper class for a web page html document, with support for removing html elements from it
 */
public class HtmlDocument {

    /**
     * Null until the first successful load(); the select and remove methods read it without a
     * check.
     */
    private Document document;

    private HtmlDocument() {
    }

    /**
     * All callers share this one instance, and therefore the last loaded document.
     */
    public static HtmlDocument getInstance() {
        return instance;
    }

    private static final HtmlDocument instance = new HtmlDocument();

    public Document getDocument() {
        return document;
    }

    public Element selectFirst(String elementID) {
        Element element = this.document.b0(elementID);

        if (element != null) {
            return element;
        }

        return null;
    }

    public boolean load(String url) {
        // False is returned only when the fetch throws IOException. The document then keeps its
        // previous value.
        boolean dontMess = false;

        try {

            this.document = Jsoup.a(String.valueOf(url)).get();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dontMess;
    }

    public void removeSelectedParents(String filterType, String filterValue) {

        Elements elements = this.document.c0(filterType, filterValue);

        if (!elements.isEmpty()) {
            Iterator<Element> iterator = elements.iterator();

            // Each element gets its own try, so an exception on one still lets the rest be
            // processed.
            while (iterator.hasNext()) {

                Node parent = null;
                Node element = iterator.next();

                try {
                    parent = element.s();
                    if (parent != null) {
                        parent.C();
                    }
                    element.C();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public void removeFirst(String id) {

        Node view = this.document.b0(id);

        if (view != null) {
            try {
                view.C();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeMatching(String filterType, String filterValue) {

        Elements elements = this.document.c0(filterType, filterValue);

        if (!elements.isEmpty()) {
            // Skipped for an empty match. Otherwise p() is called on the whole selection at once.
            elements.p();
        }
    }

    public void removeByClass(String className) {

        Elements elements = this.document.d0(className);

        if (!elements.isEmpty()) {
            elements.p();
        }
    }


    public void removeByXpath(String expression) {

        Elements elements = this.document.s0(expression);

        if (!elements.isEmpty()) {
            elements.p();
        }
    }

    public void removeByTag(String tagName) {

        Elements elements = this.document.e0(tagName);

        if (!elements.isEmpty()) {
            elements.p();
        }
    }

    public void removeGrandparents(String filterType, String filterValue) {

        Elements elements = this.document.c0(filterType, filterValue);

        if (!elements.isEmpty()) {

            Iterator<Element> iterator = elements.iterator();

            while (iterator.hasNext()) {
                Node element = iterator.next();

                try {
                    Node parent = element.A();

                    if (parent != null) {

                        Node grandParent = parent.A();

                        if (grandParent != null) {

                            grandParent.C();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public void removeParents(String filterType, String filterValue) {

        Elements elements = this.document.c0(filterType, filterValue);

        if (!elements.isEmpty()) {

            Iterator<Element> iterator = elements.iterator();

            while (iterator.hasNext()) {
                Node element = iterator.next();

                try {
                    Node parent = element.A();

                    if (parent != null) {
                        parent.C();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void removeParentAndSiblings(String filterType, String filterValue) {

        Elements elements = this.document.c0(filterType, filterValue);

        if (!elements.isEmpty()) {

            Iterator<Element> iterator = elements.iterator();

            while (iterator.hasNext()) {
                Node element = iterator.next();

                try {
                    Node parent = element.A();

                    if (parent != null) {

                        Node grandParent = parent.s();

                        if (grandParent != null) {

                            Node twiceParent = grandParent.s();

                            if (twiceParent != null) {

                                twiceParent.C();
                            }
                        }
                    }

                    // Runs whether or not the chain above stopped at a null link, and calls
                    // element.A() afresh.
                    Node parent2 = element.A();
                    if (parent2 != null) {
                        parent2.C();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
