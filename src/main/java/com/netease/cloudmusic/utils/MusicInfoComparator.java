/*
 * Orders MusicInfo objects by song, album or artist name in natural order: each name is split into
 * runs of digits and non-digits, and digit runs compare by numeric value, so "Track 9" comes
 * before "Track 10". When sorting by album, ties between equal names are broken by CD label and
 * then track number. The static helpers sort music that is already grouped, by pinyin key or by
 * SparseArray slot. Each group is sorted with this comparator, and the groups are joined in their
 * existing order.
 */
package com.netease.cloudmusic.utils;

import android.util.SparseArray;

import com.netease.cloudmusic.dao.LocalMusicDao;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MusicInfoComparator implements Comparator {

    /**
     * Expected to be one of the LocalMusicDao.SortType values; any other value makes every pair
     * compare equal.
     */
    private int sortType = -1;

    @Override
    public int compare(Object o1, Object o2) {
        return compareByField((MusicInfo) o1, (MusicInfo) o2);
    }

    public MusicInfoComparator(int sortType) {
        this.sortType = sortType;
    }

    /**
     * Groups keep the order in which their first song appears in the input, not alphabetical
     * order, and every pinyin starting with "_" shares one group. sortType is used as given,
     * unlike in sortBySparseArray. Returns a new list, or null for null input.
     */
    public static List<LocalMusicInfo> sortByPinyin(int sortType, List<LocalMusicInfo> localMusicInfos) {
    	if (localMusicInfos!=null) {
    		NeteaseMusicUtils.logDebug(MusicInfoComparator.class.getName(), ">>sortType:"+sortType);
			List<LocalMusicInfo> sortedList = new ArrayList<LocalMusicInfo>();
			LinkedHashMap<String, List<LocalMusicInfo>> pinyinMusicMap = new LinkedHashMap<String, List<LocalMusicInfo>>();
			for (LocalMusicInfo localMusicInfo: localMusicInfos) {
				String pinyin = localMusicInfo.getPinyin();
				if (pinyin.startsWith("_")) {
					pinyin = "_";
				}
				if (!pinyinMusicMap.containsKey(pinyin)) {
					pinyinMusicMap.put(pinyin, new ArrayList<LocalMusicInfo>());
				}
				pinyinMusicMap.get(pinyin).add(localMusicInfo);
			}

			for (Map.Entry<String, List<LocalMusicInfo>> pinyinMusics : pinyinMusicMap.entrySet()) {
				List<LocalMusicInfo> arrayList = pinyinMusics.getValue();
				Collections.sort(arrayList,new MusicInfoComparator(sortType));
				sortedList.addAll(arrayList);
			}
			localMusicInfos = sortedList;
    	}
    	return localMusicInfos;
	}

    /**
     * Groups are joined in ascending SparseArray key order, and each group's own list is sorted in
     * place. Null or empty input gives a new empty list.
     */
    public static List<MusicInfo> sortBySparseArray(int sortType, SparseArray<List<MusicInfo>> musicArrays) {
    	List<MusicInfo> sortedList;
    	
    	if (musicArrays == null || musicArrays.size()==0) {
    		sortedList = new ArrayList<MusicInfo>(); 
    	} else {
    		sortType = mapSortType(sortType);
    		
    		sortedList = new ArrayList<MusicInfo>();
    		for (int i=0; i<musicArrays.size(); i++) {
    			List<MusicInfo> array = musicArrays.valueAt(i);
    			Collections.sort(array, new MusicInfoComparator(sortType));
    			sortedList.addAll(array);
    		}
    	}
    	
    	return sortedList;
    }
    
    /**
     * Maps 0 to 3 onto none, music, album and artist sorting; any other value means no sorting.
     */
    private static int mapSortType(int sortType) {
		switch (sortType) {
		case 0:
			sortType = LocalMusicDao.SortType.sortNone;
			break;
		case 1:
			sortType = LocalMusicDao.SortType.sortByMusic;
			break;
		case 2:
			sortType = LocalMusicDao.SortType.sortByAlbum;
			break;
		case 3:
			sortType = LocalMusicDao.SortType.sortByArtist;
			break;
		default:
			sortType = LocalMusicDao.SortType.sortNone;
		}
		return sortType;
	}

    
	private final boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Returns the longest run starting at start whose characters are all digits or all non-digits,
     * like the first one; start must be below length. Example: "ab12c" gives "ab" from 0, "12"
     * from 2 and "c" from 4.
     */
    private final String readChunk(String text, int length, int start) {
        char c;

        StringBuilder buffer = new StringBuilder();

        c = text.charAt(start);
        buffer.append(c);
        if (isDigit(c)) {
            for (int i = start + 1; i < length; i++) {
                c = text.charAt(i);
                if (!isDigit(c)) {
                    break;
                }
                buffer.append(c);
            }
        } else {
            for (int i = start + 1; i < length; i++) {
                c = text.charAt(i);
                if (isDigit(c)) {
                    break;
                }
                buffer.append(c);
            }
        }

        return buffer.toString();
    }

    public int compareByField(MusicInfo obj1, MusicInfo obj2) {
        String o1Name = null;
        String o2Name = null;
        if (this.sortType == LocalMusicDao.SortType.sortByMusic) {
            o1Name = obj1.getMusicName();
            o2Name = obj2.getMusicName();

        } else if (this.sortType == LocalMusicDao.SortType.sortByAlbum) {
            o1Name = obj1.getAlbumName();
            o2Name = obj2.getAlbumName();

        } else if (this.sortType == LocalMusicDao.SortType.sortByArtist) {
            o1Name = obj1.getSingerName();
            o2Name = obj2.getSingerName();
        }

        // A missing name, or a sortType that names no field, counts as equal, and the stable
        // Collections.sort then keeps such items in input order.
        if (null == o1Name || null == o2Name) {
            return 0;
        }

        int q1 = 0, q2 = 0;
        int o1length = o1Name.length();
        int o2length = o2Name.length();
        int result;
        // Chunks are read in lockstep from both names and compared until one pair differs or a
        // name runs out.
        while (q1 < o1length && q2 < o2length) {
        	String est1 = readChunk(o1Name, o1length, q1);
            q1 += est1.length();
            String est2 = readChunk(o2Name, o2length, q2);
            q2 += est2.length();

            if (isDigit(est1.charAt(0)) && isDigit(est2.charAt(0))) {
                // compare numbers
                int len1 = est1.length();
                int len2 = est2.length();

                // A longer digit run is larger, and runs of equal length are compared digit by
                // digit, so "9" sorts before "10" (length 1 against 2).
                result = len1 - len2;
                if (result == 0) {
                    for (int i = 0; i < len1; i++) {
                        result = est1.charAt(i) - est2.charAt(i);
                        if (result != 0) {
                            break;
                        }
                    }
                }
            } else {
                // Any chunk pair that is not two digit runs compares by UTF-16 code unit, so upper
                // and lower case differ.
                result = est1.compareTo(est2);
            }

            if (result != 0) {
                return result;
            }
        }
        // Every compared chunk matched, so the shorter name comes first, as "Song" before "Song2";
        // zero here means the names are equal.
        result = o1length - o2length;
        if (result == 0 && this.sortType == LocalMusicDao.SortType.sortByAlbum) {
        	// 存在有trackCd为null的情况
        	String trackc1 = obj1.getTrackCd();
        	String trackc2 = obj2.getTrackCd();
        	// A blank CD label becomes "~", which sorts after digits and ASCII letters, and track
        	// number 0 becomes Integer.MAX_VALUE, so tracks missing either value go after numbered
        	// ones.
        	trackc1 = StringUtils.isBlank(trackc1)?"~":trackc1;
        	trackc2 = StringUtils.isBlank(trackc2)?"~":trackc2;
        	
        	int trackn1 = obj1.getTrackNo();
        	int trackn2 = obj2.getTrackNo();
        	trackn1 = trackn1==0?Integer.MAX_VALUE:trackn1;
        	trackn2 = trackn2==0?Integer.MAX_VALUE:trackn2;
        	
        	
			if (trackc1.compareTo(trackc2)>0) {
				return 1;
			} else {
				if (trackc1.compareTo(trackc2)<0) {
					return -1;
				} else {
					result = trackn1 - trackn2;
				}
			}
        }
        return result;
    }

}
