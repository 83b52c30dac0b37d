/*
 * Fetches a web page with jsoup into one shared instance and then strips parts of its DOM in
 * place. load must succeed before any other method is called, since each of them reads the stored
 * document. A later load replaces that document for every caller of getInstance. The remove
 * methods pick nodes by attribute value, id, class, tag or selector and delete them, or delete
 * related nodes such as parents, grandparents or preceding siblings. Because removals change the
 * tree, the order of calls can change what later calls find.
 */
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
     * Null until the first successful load; a failed load keeps the previous page.
     */
    private Document document;

    private HtmlDocument() {
    }

    public static HtmlDocument getInstance() {
        return instance;
    }

    /**
     * Created once when the class loads, so every caller edits the same document.
     */
    private static final HtmlDocument instance = new HtmlDocument();

    public Document getDocument() {
        return document;
    }

    public Element selectFirst(String elementID) {
        Element element = this.document.selectFirst(elementID);

        if (element != null) {
            return element;
        }

        return null;
    }

    /**
     * Returns true after a page is fetched and parsed, and false when jsoup throws an IOException.
     */
    public boolean load(String url) {
        boolean dontMess = false;

        try {

            this.document = Jsoup.connect(String.valueOf(url)).get();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dontMess;
    }

    /**
     * For each element whose filterType attribute equals filterValue, removes the node just before
     * it, which may be a text node such as whitespace, and then the element itself. Exceptions are
     * printed per element, so one failure does not stop the rest.
     */
    public void removeSelectedParents(String filterType, String filterValue) {

        Elements elements = this.document.getElementsByAttributeValue(filterType, filterValue);

        if (!elements.isEmpty()) {
            Iterator<Element> iterator = elements.iterator();

            while (iterator.hasNext()) {

                Node parent = null;
                Node element = iterator.next();

                try {
                    parent = element.previousSibling();
                    if (parent != null) {
                        parent.remove();
                    }
                    element.remove();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public void removeFirst(String id) {

        Node view = this.document.getElementById(id);

        if (view != null) {
            try {
                view.remove();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeMatching(String filterType, String filterValue) {

        Elements elements = this.document.getElementsByAttributeValue(filterType, filterValue);

        if (!elements.isEmpty()) {
            // Skipped for an empty match. Otherwise remove() is called on the whole selection at once.
            elements.remove();
        }
    }

    public void removeByClass(String className) {

        Elements elements = this.document.getElementsByClass(className);

        if (!elements.isEmpty()) {
            elements.remove();
        }
    }


    /**
     * The expression is handed to jsoup's select, so it is read as a CSS-style selector query.
     */
    public void removeByXpath(String expression) {

        Elements elements = this.document.select(expression);

        if (!elements.isEmpty()) {
            elements.remove();
        }
    }

    public void removeByTag(String tagName) {

        Elements elements = this.document.getElementsByTag(tagName);

        if (!elements.isEmpty()) {
            elements.remove();
        }
    }

    /**
     * Removes the node two levels above each match as a whole, taking the match and all its
     * relatives inside that node with it.
     */
    public void removeGrandparents(String filterType, String filterValue) {

        Elements elements = this.document.getElementsByAttributeValue(filterType, filterValue);

        if (!elements.isEmpty()) {

            Iterator<Element> iterator = elements.iterator();

            while (iterator.hasNext()) {
                Node element = iterator.next();

                try {
                    Node parent = element.parentNode();

                    if (parent != null) {

                        Node grandParent = parent.parentNode();

                        if (grandParent != null) {

                            grandParent.remove();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Removes each match's direct parent, along with all the parent's other children.
     */
    public void removeParents(String filterType, String filterValue) {

        Elements elements = this.document.getElementsByAttributeValue(filterType, filterValue);

        if (!elements.isEmpty()) {

            Iterator<Element> iterator = elements.iterator();

            while (iterator.hasNext()) {
                Node element = iterator.next();

                try {
                    Node parent = element.parentNode();

                    if (parent != null) {
                        parent.remove();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Walks back from each match's parent: if the parent has a previous sibling and that sibling
     * has one too, the node two places before the parent is removed. Jsoup counts text nodes as
     * siblings, so for children X, whitespace, P the node removed is X, while for X, P alone
     * nothing is removed at that step.
     */
    public void removeParentAndSiblings(String filterType, String filterValue) {

        Elements elements = this.document.getElementsByAttributeValue(filterType, filterValue);

        if (!elements.isEmpty()) {

            Iterator<Element> iterator = elements.iterator();

            while (iterator.hasNext()) {
                Node element = iterator.next();

                try {
                    Node parent = element.parentNode();

                    if (parent != null) {

                        Node grandParent = parent.previousSibling();

                        if (grandParent != null) {

                            Node twiceParent = grandParent.previousSibling();

                            if (twiceParent != null) {

                                twiceParent.remove();
                            }
                        }
                    }

                    // Runs whether or not the chain above stopped at a null link, and calls
                    // element.parentNode() afresh.
                    Node parent2 = element.parentNode();
                    if (parent2 != null) {
                        parent2.remove();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
