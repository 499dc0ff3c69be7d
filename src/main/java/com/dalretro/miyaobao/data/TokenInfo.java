package com.dalretro.miyaobao.data;

import android.net.Uri;
import android.provider.BaseColumns;

public class TokenInfo {
	
	/**
	 * CONTENT_URI is built from this authority, so any change here changes every token URI.
	 */
	public static final String AUTHORITY = "com.dalretro.miyaobao.mybprovider";
	
	/**
	 * Holds constants only and is never instantiated.
	 */
	private TokenInfo() {
		
	}
	
    public static final class Token implements BaseColumns {
        
    	private Token() {}

    	 /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/token");
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of token.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/token";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single token.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/token";
        
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "token DESC";
        
    	/**
    	 * Column name, shared by DEFAULT_SORT_ORDER, which sorts on it descending.
    	 */
    	public static final String Token = "token";
    }

}
