/*
 * Chart entry model with type constants and a classifier that maps a chart tag to the official or
 * media type. It holds the chart's identity, cover and update frequency, plus a list of top-three
 * pairs. billboardType and billboardSpecialType take the int constants declared at the top, and
 * the no-argument constructor leaves both at 0, which matches none of them.
 */
package com.netease.cloudmusic.meta;

import android.util.Pair;

import im.yixin.sdk.util.StringUtil;

import java.util.List;

public class Billboard{

    //榜单类型
    public static final int MUSIC_OFFCIAL_BILLBOARD = 1;

    public static final int MUSIC_MEDIA_BILLBOARD = 2;

    public static final int USER_BILLBOARD = 3;

    //用户推荐榜单特殊类型
    public static final int USER_BILLBOARD_SPECIAL_TYPE_TALENT = 1;
    public static final int USER_BILLBOARD_SPECIAL_TYPE_NEW = 2;

    //热门歌手
    public static final int MUSIC_BILLBOARD_SPECIAL_TYPE_ARTIST = 3;

    //热门歌单
    public static final int MUSIC_BILLBOARD_SPECIAL_TYPE_PLAYLIST = 4;

    /**
     * Tags that getBillboardTypeByTag treats as official charts; matching is exact and
     * case-sensitive.
     */
    public static final String[] offcialTags = new String[]{"N",
                                                                    "H",
                                                                    "O",
                                                                    "S",
    };

    /**
     * Any of the listed tags gives MUSIC_OFFCIAL_BILLBOARD; a blank or unknown tag gives
     * MUSIC_MEDIA_BILLBOARD, and USER_BILLBOARD is never returned. Example: "H" is official, "h"
     * is media.
     */
    public static int getBillboardTypeByTag(String tag){
        if(StringUtil.isBlank(tag) == false){
            for(int i=0;i<offcialTags.length;i++){
                String offcialTag = offcialTags[i];
                if(offcialTag.equals(tag)){
                    return MUSIC_OFFCIAL_BILLBOARD;
                }
            }
        }
        return MUSIC_MEDIA_BILLBOARD;
    }

    private long id;
    private String name;
    private String coverImgUrl;

    private String toplistType;
    
    private int billboardType;
    
    /**
     * Holds one of the special-type constants; 1 and 2 are for user charts, 3 and 4 for music
     * charts.
     */
    private int billboardSpecialType;

    private long coverDocId;
    
    private String updateFrequency;
    
    /**
     * 前三名
     */
    private List<Pair<String,Integer>> billboarNameTop3List;
    
    

    /**
     * True for every type other than 3, including the default 0 left by the no-argument
     * constructor.
     */
    public boolean isNotUserBillboard(){
    	return billboardType!= USER_BILLBOARD;
    }
	public List<Pair<String, Integer>> getBillboarNameTop3List() {
		return billboarNameTop3List;
	}
	public void setBillboarNameTop3List(
			List<Pair<String, Integer>> billboarNameTop3List) {
		this.billboarNameTop3List = billboarNameTop3List;
	}
	public int getBillboardSpecialType() {
		return billboardSpecialType;
	}
	public void setBillboardSpecialType(int billboardSpecialType) {
		this.billboardSpecialType = billboardSpecialType;
	}
	public Billboard(String name,String coverImgUrl,int billboardType){
        this.name = name;
        this.coverImgUrl = coverImgUrl;
        this.billboardType = billboardType;
    }
    
    public Billboard(){
    }
    
	public String getToplistType() {
		return toplistType;
	}
	
	public void setToplistType(String toplistType) {
		this.toplistType = toplistType;
	}
	
	public int getBillboardType() {
		return billboardType;
	}
	
	public void setBillboardType(int billboardType) {
		this.billboardType = billboardType;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverImgUrl() {
        return coverImgUrl;
    }

    public void setCoverImgUrl(String coverImgUrl) {
        this.coverImgUrl = coverImgUrl;
    }

	public long getCoverDocId() {
		return coverDocId;
	}

	public void setCoverDocId(long coverDocId) {
		this.coverDocId = coverDocId;
	}


	public String getUpdateFrequency() {
		return updateFrequency;
	}

	public void setUpdateFrequency(String updateFrequency) {
		this.updateFrequency = updateFrequency;
	}

}
