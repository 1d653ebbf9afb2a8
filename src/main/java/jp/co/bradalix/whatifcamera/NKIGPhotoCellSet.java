/*
 * Holds one set of photo URLs with their matching link URLs, copied from the lists passed to the
 * constructor. If either argument is null, both lists stay empty. The getters return the internal
 * lists themselves, and clear empties both.
 */
package jp.co.bradalix.whatifcamera;

import java.util.ArrayList;

public class NKIGPhotoCellSet {
	
	ArrayList<String> _photoUrls = new ArrayList<String>();
	ArrayList<String> _linkUrls = new ArrayList<String>();
	
	public  NKIGPhotoCellSet(ArrayList<String> photoUrls, ArrayList<String> linkUrls) {
		
		NKTools.log(getClass().toString() + "#NKIGPhotoCellSet() >>> ");
		
		// The non-short-circuit | still works as an either-null test here, since comparing to null
		// has no side effects.
		if ((photoUrls == null | linkUrls == null)) {
		} else {
			// Elements are copied one by one, so later changes to the caller's lists do not affect
			// this set.
			for (String photoUrl : photoUrls) {
				_photoUrls.add(photoUrl);
			}
			for (String linkUrl : linkUrls) {
				_linkUrls.add(linkUrl);
			}
			
			NKTools.log(getClass().toString() + "#NKIGPhotoCellSet() <<< ");
		}
		
	}
	
	ArrayList<String> getPhotos()
	{
		NKTools.log(getClass().toString() + "#getPhotos() >>> " + _photoUrls.size());
		return _photoUrls;
	}
	
	ArrayList<String> getLinks()
	{
		NKTools.log(getClass().toString() + "#getLinks() >>> " + _linkUrls.size());
		return _linkUrls;
	}

	public void clear() {
		_photoUrls.clear();
		_linkUrls.clear();
		
	}
	
	
	
}
