package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/** A report spreadsheet: the book, its data areas and the page/view-point filter. */
public class SpreadManager implements Serializable {

    private Book book = new Book();
    private AreaManager areaManager = new AreaManager();
    private Filter filter = new Filter();

    public SpreadManager() {
    }

    /** A manager with one empty sheet of that name. */
    public SpreadManager(String sheetName, Filter filter) {
        // Added to the default book, so getSheet(0) is this sheet.
        book.getSheets().add(new Sheet(sheetName));
        // A null filter keeps the default empty one.
        if (filter != null) {
            this.filter = filter;
        }
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public AreaManager getAreaManager() {
        return areaManager;
    }

    public void setAreaManager(AreaManager areaManager) {
        this.areaManager = areaManager;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /** The first data area that is not an extended-model area, or null. */
    public PositionInfo getFirstUnExtendInfo() {
        // Areas are checked in insertion order; null when there are none or every area is
        // extended.
        return areaManager.getPostionInfoSet().stream().filter(p -> !p.isExtendInfo()).findFirst().orElse(null);
    }
}
