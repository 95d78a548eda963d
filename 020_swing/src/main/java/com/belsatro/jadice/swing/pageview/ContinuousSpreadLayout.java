package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Page;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.text.Position;

/**
 * Provider of rendered pages as needed by {@link PageView} when operating
 * in {@link PageDisplayMode#CONTINUOUS_SPREAD} mode.
 */
class ContinuousSpreadLayout extends AbstractContinuousLayout {

	/** Define whether the first page is the left or the right side page */
	boolean documentStartsWithLeftPage = false;
    
	/**
	 * Create a spread layout for the given PageView
	 *
	 * @param pageView
	 */
	public ContinuousSpreadLayout(PageView pageView) {
		super(pageView);
	}

	protected void doLayout() {
	    renderedPages.ensureCapacity(pageList.size());
        Insets pagePaddings = view.getPageBorder().getBorderInsets(view);
	    int n = pageList.size();

	    RenderedPage r;
	    boolean layoutChanged = false;
	    
	    int y = 0;

	    // determine max width
        int maxWidth = view.getWidth();

	    aggregateBounds.y = 0;

	    int leftPagesMaxWidth = 0;
	    int rightPagesMaxWidth = 0;
	    int leftPagesMaxHeight = 0;
	    
	    for (int i = 0; i < n; i++) {
	        Page p = pageList.get(i);

	        // With documentStartsWithLeftPage false, index 0 is a right page and rows are [0],
	        // [1,2], [3,4]…; with true they are [0,1], [2,3]….
	        boolean isLeftPage = (((i % 2) == 0)) ^ (!documentStartsWithLeftPage);
	        
	        if (renderedPages.size() < (i + 1)) {
	            // add new page
	            r = new RenderedPage(p);
	            renderedPages.add(r);
	        	
	        } else {
	            // update existing
	            r = renderedPages.get(i);
	        }

	        // Identity check: a different Page at this index gets a fresh RenderedPage.
	        if (r.getPage()!=p ){
	            // the page has been replaced by a different one. therefore exchange
	            r = new RenderedPage(p);
	            renderedPages.set(i, r);
	        }
	        
	        layoutChanged |= r.updateSize(view.getPageControls(p));
	        
	        Rectangle bounds = r.getBounds();
	        
            // Every page in a row gets the row's top y.
            if (bounds.y!=y){
                bounds.y = y;
                layoutChanged = true;
            }
            
            // Despite its name this holds the tallest page of the current row, left or right.
            leftPagesMaxHeight = Math.max(leftPagesMaxHeight, bounds.height);
            
            if (isLeftPage){
                leftPagesMaxWidth = Math.max(leftPagesMaxWidth, bounds.width);
            }
            
            // A row ends after a right page, or at the last page even if it is a left page.
            if (!isLeftPage || i==n-1) {
                // finished with the left/right page pair
                // proceed to next "row"
                y += leftPagesMaxHeight + pagePaddings.bottom + pagePaddings.top;
                leftPagesMaxHeight = 0;
                // Takes the width of the page that closes the row, if it is a right page.
                if (!isLeftPage) {
                    rightPagesMaxWidth = Math.max(rightPagesMaxWidth, bounds.width);
                }
            }
            
        }
        
        // Two columns with the insets between them; e.g. left 400, right 420, insets 10 and 10
        // give 840.
        aggregateBounds.width = pagePaddings.left+leftPagesMaxWidth+pagePaddings.right+rightPagesMaxWidth;
        
        // position horizontally centered
        aggregateBounds.x = Math.max((maxWidth - aggregateBounds.width) / 2, 0);
        
        // The spine between the columns: left pages end right-aligned at it, right pages start
        // after it. E.g. x 20, left width 400, right inset 10 give 430, so a left page 380 wide
        // starts at 40 and a right page at 440.
        int rightBorder = aggregateBounds.x + leftPagesMaxWidth + pagePaddings.right;
        
        // Second pass, because the centred x needs the column widths from all pages.
        for (int i = 0; i < n; i++){
            boolean isLeftPage = (((i % 2) == 0)) ^ (!documentStartsWithLeftPage);
            
            r = renderedPages.get(i);
            
            Rectangle bounds = r.getBounds();
            
            int x;
            if (isLeftPage){
                x =  rightBorder-pagePaddings.right-bounds.width;
            } else {
                x = rightBorder+pagePaddings.left;
            }
            
            if (bounds.x!=x){
                bounds.x = x;
                layoutChanged = true;
            }
            
        }
        
	    // Drops the bottom padding that was added after the last row.
	    aggregateBounds.height = y - aggregateBounds.y - pagePaddings.bottom;
	    
	    while (renderedPages.size()>pageList.size()){
            // remove additional pages
            renderedPages.remove(renderedPages.size()-1);
            layoutChanged = true;
	    }
	    	    
	    if (layoutChanged){
    	    revalidateView();    
    	    // Forces the current page index to be recomputed against the new layout.
    	    currentPageIndexCache = -1;
	    }
	}
	
    public int getAdjacentNavigationIndex(Rectangle visibleRect, Position.Bias bias) {
        int currentPageIndex = getCurrentPageIndex(visibleRect);
        int len;
        // The lone first right page is a one-page row, so from it only one step is taken;
        // elsewhere a step spans a whole row.
        if (!documentStartsWithLeftPage && currentPageIndex==0){
            // the first page stands alone on the right side, so only step by one
            len = 1;
        } else {        
            len = 2;
        }
        if (bias==Position.Bias.Backward){
            len = -len;
        }
        // Clamped to [0, page count - 1]; with no pages this yields 0.
        return Math.max(0,Math.min(pageList.size() - 1, currentPageIndex + len));
    }
    
	/* (non-Javadoc)
	 * @see com.belsatro.jadice.swing.pageview.AbstractContinuousLayout#findPageNextTo(java.awt.Point)
	 */
	public RenderedPage findPageNextTo(Point point) {
	    // simple version for this implementation, since we  know
	    // that bounds are ordered
	    if (renderedPages.size()==0){
	        // No pages, no match.
	        return null;
	    }
	    
        // Requires a non-null page border, as in doLayout.
        Insets pagePaddings = view.getPageBorder().getBorderInsets(view);
	    
	    Rectangle firstFrame = renderedPages.get(0).getBounds();
	    
	    int rightBorder;
	    
        // determine the border between the left and the right pages
	    if (!documentStartsWithLeftPage){
	        // Spine recovered from page 0: a right page starts one left inset past it, a left page
	        // ends one right inset before it.
	        rightBorder = (firstFrame.x-pagePaddings.left);
	    } else {
	        rightBorder = (firstFrame.x + firstFrame.width +pagePaddings.right);
	    }
	    
        int refy = point.y;
	    int size = renderedPages.size();
		
	    int i = 0;
	    // Finds the first page whose bottom lies below the point; if none does, the last page is
	    // returned.
	    while (i<size){
	        RenderedPage r1 = renderedPages.get(i);
	        int y0 = r1.getBounds().y;
	        int y1 = r1.getBounds().y+r1.getBounds().height;
            if (y1 > refy) {
                if (i==0){
                    return r1;
                }
                
                // found page containing y coordinate
                RenderedPage r0 = renderedPages.get(i-1);
                int topPrev = r0.getBounds().y+r0.getBounds().height;
                int refy2 = topPrev + (y0-topPrev)/2;
                // In the upper half of the gap the previous row is chosen, and its left page (i-2)
                // is taken when the point is left of or on the spine.
                if (refy<refy2){
                    // we are closer to the prev -> take that
                    if (i==1){
                        return r0;
                    } else {
                        // depending on the left/right we return left/right respectively
                        return (point.x<=rightBorder)?renderedPages.get(i-2):r0;
                    }
                } else {
                    
                    // The last page has no neighbour at i+1.
                    if (i==renderedPages.size()-1){
                        // handle special case for last page
                        return r1;
                    } else {
                        // depending on the left/right we return left/right respectively
                        return (point.x<=rightBorder)?r1:renderedPages.get(i+1);    
                    }
                    
                }
            }
	        
	        
	        i++;
	    }
	    // found no suitable match (seems the refy is past the last page) -> return the last
	    return renderedPages.get(renderedPages.size()-1);
	}
}
