/*
 * Artist model that extends GenericArtist and keeps its own legacy fields, such as id, name and
 * image, alongside those of the parent. After Java deserialization, readObject copies those legacy
 * values into the parent when the parent is still empty, and the accessors that matter (getId,
 * getName, setImageUrl) are the parent's. Display text is built by appending a translated or alias
 * name in parentheses, chosen by a search keyword, and optionally colouring that suffix with a
 * span.
 */
package com.netease.cloudmusic.meta;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class Artist extends GenericArtist {

    private static final long serialVersionUID = -7269401170687474441L;
    //Artist的id其实应该用GenericArtist父类的
    private long id=0x80000000;
    private long accountId; //账户的userid
    private String name;
    private String desc; //全部描述
    private String briefDesc; //简单描述
    private String categoryChar="*";    //类库中的首字母分类
    private List<MusicInfo> topMusics; //热门歌曲
    private List<String> alias; //别名
    private List<String> transNamesNew; //翻译后的名字
    private String tags; //标签
    private boolean followed;
    private int musicSize;
    private int albumSize;
    private String image;

    private int mvSize;
    private boolean isSubscribed;

    //推荐理由
    private String recommendReason;
    private String alg;

    public Artist(){
    }

    /**
     * Writes the parent's id and name directly; the same-named fields of this class keep their
     * defaults.
     */
    public Artist(long id, String name) {
        super.id = id;
        super.name = name;    	
    }
    
    
	// 反序列化后把旧字段中的数据同步到父类
	private void readObject(ObjectInputStream s) throws IOException,
			ClassNotFoundException {
		s.defaultReadObject();
        // Copies only when the stream carried an id other than the marker and a non-null name
        // while the parent still has id 0 and no name, so data already in the parent is never
        // overwritten.
        if(id!=0x80000000 && getId()==0 && (name!=null && getName()==null)) {
			this.setId(id);
			this.setName(name);
			this.setImageUrl(image);	
			this.setAlbumCount(albumSize);
			this.setMvCount(mvSize);
			this.setSubscribed(isSubscribed);
			this.setRecommendReason(recommendReason);
            this.setAlg(alg);
		}
	}

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<MusicInfo> getTopMusics() {
        return topMusics;
    }

    public void setTopMusics(List<MusicInfo> topMusics) {
        this.topMusics = topMusics;
    }
    
    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
    
    public List<String> getTransNamesNew() {
        return transNamesNew;
    }

    public void setTransNamesNew(List<String> transNamesNew) {
        // An empty list is stored as null, so readers need only a null check.
        if (transNamesNew == null || transNamesNew.size() == 0) {
            this.transNamesNew = null;
        } else {
            this.transNamesNew = transNamesNew;
        }
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public int getMusicSize() {
        return musicSize;
    }

    public void setMusicSize(int musicSize) {
        this.musicSize = musicSize;
    }


    public String getBriefDesc() {
        return briefDesc;
    }

    public void setBriefDesc(String briefDesc) {
        this.briefDesc = briefDesc;
    }

    public List<String> getAlias() {
        return alias;
    }

    public void setAlias(List<String> alias) {
        if (alias == null || alias.size() == 0) {
            this.alias = null;
        } else {
            this.alias = alias;
        }
    }

    @Override
    public String toString() {
        return "Artist{" +
                "id=" + getId() +
                ", accountId=" + accountId +
                ", name='" + getName() + '\'' +
                ", desc='" + desc + '\'' +
                ", briefDesc='" + briefDesc + '\'' +
                ", categoryChar='" + categoryChar + '\'' +
                ", topMusics=" + topMusics +
                ", alias=" + alias +
                ", transNamesNew=" + transNamesNew +
                ", tags='" + tags + '\'' +
                ", followed=" + followed +
                ", musicSize=" + musicSize +
                '}';
    }

    public CharSequence getNameWithTransName(String keywork, boolean colorEnable){
        // Passes needMatchKeyWord as true, so a keyword that matches no translation or alias shows
        // the bare name.
        return getNameWithTransName(keywork, colorEnable, true);
    }

    /**
     * A blank keyword never gives a suffix. Otherwise translations come before aliases, the first
     * one containing the keyword (ignoring case) wins, and with no match the first entry is used
     * only when needMatchKeyWord is false.
     */
    public CharSequence getNameWithTransName(String keywork, boolean colorEnable, boolean needMatchKeyWord){
        String suffix = null;
        if(StringUtils.isNotBlank(keywork)){
            List<String> transAliasAndAlias = new ArrayList<>();
            if(transNamesNew != null){
                transAliasAndAlias.addAll(transNamesNew);
            }
            if(alias != null){
                transAliasAndAlias.addAll(alias);
            }
            suffix = transAliasAndAlias.size() > 0 ? transAliasAndAlias.get(0) : null;

            boolean hasFind = false;
            for(String oneSuffix : transAliasAndAlias){
                if(oneSuffix.toLowerCase().contains(keywork.toLowerCase())){
                    suffix = oneSuffix;
                    hasFind = true;
                    break;
                }
            }
            if(hasFind == false && needMatchKeyWord){
                suffix = null;//需要匹配关键字但没有匹配到时不显示后缀
            }
        }
        return geneNameAndSuffixWithColor(getName(), suffix, colorEnable);
    }

    /**
     * A blank suffix returns nameInfo unchanged; otherwise the text is "name (suffix)", and with
     * colorEnable the colour span covers "(suffix)". Example: "Jay" and "JC" give "Jay (JC)",
     * length 8, and the span runs from 8 - 2 - 2 = 4 to 8, which is "(JC)".
     */
    public static CharSequence geneNameAndSuffixWithColor(String nameInfo, String suffix, boolean colorEnable){
        CharSequence result = nameInfo;
        if(StringUtils.isBlank(suffix)==false){
            String suffixInfo = nameInfo + " (" + suffix + ")";
            if(colorEnable){
                SpannableString spannableString = new SpannableString(suffixInfo);
                spannableString.setSpan(new ForegroundColorSpan(NeteaseMusicApplication.getInstance().getColorResolver().getColor(0xFF999999)), suffixInfo.length() - suffix.length() - " (".length(), suffixInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                result = spannableString;
            }else {
                result = suffixInfo;
            }
        }
        return result;
    }

    public String getCategoryChar() {
        return categoryChar;
    }

    public void setCategoryChar(String categoryChar) {
        this.categoryChar = categoryChar;
    }
}
