package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Page;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Provider of rendered pages as needed by {@link PageView} when operating
 * in {@link PageDisplayMode#CONTINUOUS_PAGE} mode. It simply returns a vertically stacked
 * layout of the PageView's {@link Page}s.
 * 
 */
class ContinuousPageLayout extends AbstractContinuousLayout {

	public ContinuousPageLayout(PageView pageView) {
		super(pageView);
	}

	protected void doLayout() {
        renderedPages.ensureCapacity(pageList.size());

        // Requires a non-null page border; its top and bottom insets form the vertical gap between
        // pages.
        Insets pagePaddings = view.getPageBorder().getBorderInsets(view);

	    int n = pageList.size();

	    RenderedPage r;
	    boolean layoutChanged = false;
	    int y = 0;

        // determine max width
        int maxWidth = view.getWidth();

	    // Starts at the view width so the minimum below yields the leftmost page x.
	    aggregateBounds.x = maxWidth;
        aggregateBounds.y = 0;
        aggregateBounds.width = 0;
        aggregateBounds.height = 0;
	    
	    for (int i = 0; i < n; i++) {
            Page p = pageList.get(i);
	        
	        
	        if (renderedPages.size() < (i + 1)) {
	            // add/replace page
	            r = new RenderedPage(p);
	            renderedPages.add(r);
	        	
	        } else {
	            // update existing
	            r = renderedPages.get(i);
	        }

	        // in case the page at this position is replaced by another page, replace the rendered page instance  
            if(r.getPage()!=p){
                // Identity check: a different Page at this index gets a fresh RenderedPage instead
                // of inheriting the old one's size and location.
                r = new RenderedPage(p);
                renderedPages.set(i, r);
            }
            
            layoutChanged |= r.updateSize(view.getPageControls(p));
	        
	        Rectangle bounds = r.getBounds();

	        // position horizontally centered
            int x = Math.max((maxWidth - bounds.width) / 2, 0);
    
            // Horizontally centred, clamped to 0 when the page is wider than the view.
            layoutChanged |= r.setLocation(x, y);

            aggregateBounds.x = Math.min(aggregateBounds.x, x);
            aggregateBounds.width = Math.max(aggregateBounds.width, bounds.width);

            // E.g. a page 500 high with top and bottom insets of 5 moves the next page 510 further
            // down.
            y += bounds.height + pagePaddings.bottom + pagePaddings.top;
	    }

	    // Drops the bottom padding that was added after the last page.
	    aggregateBounds.height = y - aggregateBounds.y - pagePaddings.bottom;
	    
	    // Discards rendered pages left over when the page list has shrunk.
	    while (renderedPages.size()>pageList.size()){
            // remove additional pages
            renderedPages.remove(renderedPages.size()-1);
            layoutChanged = true;
	    }
	    
	    // Revalidates only when a size or location actually changed or pages were dropped.
	    if (layoutChanged){
    	    revalidateView();    
	    }
	    
	}
	/* (non-Javadoc)
	 * @see com.belsatro.jadice.swing.pageview.AbstractContinuousLayout#findPageNextTo(java.awt.Point)
	 */
	public RenderedPage findPageNextTo(Point point) {
	    // simple version for this implementation, since we  know
	    // that bounds are ordered
        int refy = point.y;
	    RenderedPage prev = null;
	    for (RenderedPage r : renderedPages) {
	        int y = r.getBounds().y;
	        // Pages are stacked top to bottom, so the first page starting below the point bounds
	        // the search.
	        if (y>refy) {
	            if (prev==null){
	                // even the first page is behind the y coordinate we return the first
	                return r;
	            }
	            int topPrev = prev.getBounds().y+prev.getBounds().height;
	            // Midpoint of the gap between the previous page's bottom and this page's top; e.g.
	            // bottom 500 and top 520 give 510, and a point above 510 belongs to the previous
	            // page.
	            int refy2 = topPrev + (y-topPrev)/2;
	            if (refy<refy2) {
	                return prev;
	            }
	        }
	        prev = r;
	    }
	    // found no suitable match (seems the refy is past the last page) -> return the last
	    return prev;
	}
}
