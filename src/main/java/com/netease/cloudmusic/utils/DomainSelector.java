/*
 * Keeps fixed groups of interchangeable host names and picks a replacement host from the group
 * that holds the one currently in use. Each host is wrapped in a PriorityDomain that holds a
 * priority, where lower is picked first, a timeout-step index and a count of picks it lost.
 * pickDomain chooses at random among the group's lowest effective priorities, then updates those
 * counts so a host passed over ten times moves up one level. recordResult and updateFromSpeed
 * raise the priority number instead. The static methods synchronize on the class; PriorityDomain's
 * own methods do not.
 */
package com.netease.cloudmusic.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class DomainSelector {

	/**
	 * Timeouts in milliseconds, indexed by PriorityDomain.timeoutIndex; a new domain starts at
	 * index 1, which is 4000 ms.
	 */
	public static int[] timeoutStepsMs = {2000, 4000, 8000, 20000};
	private static int TYPE_DEFAULT = 0;
	private static int TYPE_ALT = 1;
	private static int INITIAL_PRIORITY = 0;
	private static int MAX_PRIORITY = 3;
	/**
	 * Equals 2; hosts of any type other than TYPE_DEFAULT never report an effective priority below
	 * this.
	 */
	private static int MIN_PRIORITY = MAX_PRIORITY - 1;
	private static int INITIAL_TIMEOUT_INDEX = 1;
	private static List<List<PriorityDomain>> domainGroups = new ArrayList<>();
	private static List<String> preferredDomains = new ArrayList<>();

	static {
		List<List<String>> domainGroups = new ArrayList<>();
		domainGroups.add(Arrays.asList("m1.music.126.net", "m2.music.126.net"));
		domainGroups.add(Arrays.asList("m3.music.126.net"));
		domainGroups.add(Arrays.asList("m7.music.126.net", "m8.music.126.net", "m9.music.126.net"));
		// The static lists are declared above this block, so they already exist when
		// setDomainGroups runs during class initialization.
		setDomainGroups(domainGroups);
	}

	/**
	 * 在当前域名所在的组中，选择一个最合适的域名
	 *
	 * @param currentDomain 现在的域名
	 * @return 新的合适的域名，有可能和旧的域名相同,返回null代表无法完成pick操作
	 */
	public synchronized static PriorityDomain pickDomain(String currentDomain) {
		// Returns null when no group contains currentDomain; the chosen host may be currentDomain
		// itself.
		List<PriorityDomain> theDomainGroup = null;

		//find the group contains current domain
		for (List<PriorityDomain> list : domainGroups) {
			for (PriorityDomain pd : list) {
				if (pd.getDomain().equals(currentDomain)) {
					theDomainGroup = list;
					break;
				}
			}
			if (theDomainGroup != null) {
				break;
			}
		}
		return theDomainGroup != null ? pickBestDomain(theDomainGroup) : null;
	}


    private static PriorityDomain pickBestDomain(List<PriorityDomain> domainGroup) {
        // Starting from MAX_PRIORITY is enough because every update in PriorityDomain keeps
        // priority between 0 and 3.
        int minPriority = MAX_PRIORITY;
        for (PriorityDomain pd : domainGroup) {
            minPriority = pd.getEffectivePriority() < minPriority ? pd.getEffectivePriority() : minPriority;
        }
        List<PriorityDomain> candidates = new ArrayList<>();
        for (PriorityDomain pd : domainGroup) {
            if (pd.getEffectivePriority() == minPriority) {
                candidates.add(pd);
            }
        }
        // The group is never empty here because it contains currentDomain, so nextInt gets a
        // positive bound.
        PriorityDomain best = candidates.get(new Random().nextInt(candidates.size()));
        // Each host not chosen takes one more loss toward the ten that lower its priority number,
        // and the chosen host's count restarts at 0.
        for (PriorityDomain pd : domainGroup) {
            if (pd != best) {
                pd.recordFailure();
            } else {
                pd.resetFailures();
            }
        }
        return best;
    }




	/**
	 * Replaces every group with fresh PriorityDomains in their initial state, so earlier
	 * priorities are lost. preferredDomains becomes the last group containing m1 or m2; if none
	 * does, it keeps its previous content.
	 */
	public synchronized static void setDomainGroups(List<List<String>> groups) {
		domainGroups.clear();
		for (List<String> group : groups) {
			List<PriorityDomain> domainPriorityObjects = new ArrayList<>();
			boolean preferred = false;
			for (String domain : group) {
				domainPriorityObjects.add(new PriorityDomain(TYPE_DEFAULT, domain));
				if (domain.equals("m1.music.126.net") || domain.equals("m2.music.126.net")) {
					preferred = true;
				}
			}
			if (preferred && group.size() > 0) {
				preferredDomains.clear();
				preferredDomains.addAll(group);
			}
			domainGroups.add(domainPriorityObjects);
		}
	}


	public synchronized static void resetPriorities() {
		for (List<PriorityDomain> group : domainGroups) {
			for (PriorityDomain pd : group) {
				pd.reset();
			}
		}
	}


	/**
	 *
	 * PriorityDomain维护了域名的超时档位和优先级，供挑选使用
	 */
	public static class PriorityDomain {
		private int failCount = 0;
		private int domainType;
		/** index into timeoutStepsMs **/
		private int timeoutIndex = INITIAL_TIMEOUT_INDEX;
		private String domain;
		/** lower value is picked first **/
		private int priority = INITIAL_PRIORITY;

		public PriorityDomain(int domainType, String domain) {
			this.domain = domain;
			this.domainType = domainType;
		}

		public String getDomain() {
			return domain;
		}

		public int getEffectivePriority () {
			// setDomainGroups builds only TYPE_DEFAULT hosts, which use the raw priority.
			return domainType == TYPE_DEFAULT ? priority: Math.max(MIN_PRIORITY, priority);
		}

		/**
		 * 更新自己的参数，以更好的找到最合适的参数
		 *
		 * @param success 为true时同时提高超时档位
		 */
		public void recordResult(boolean success) {
			// Any result raises priority by one, capped at 3; success also moves to the next
			// longer timeout, for example from index 1 (4000 ms) to index 2 (8000 ms).
			if (success) {
				this.timeoutIndex = Math.min(timeoutStepsMs.length - 1, timeoutIndex + 1);
			}
			this.priority = Math.min(MAX_PRIORITY, priority + 1);
		}

		public void updateFromSpeed(int totalTime, int totalBytes) {
			// Picks the first step longer than totalTime, or else the last step: 3000 ms gives
			// index 1 and 25000 ms gives index 3. Priority then equals that index, plus one,
			// capped at 3, when fewer than 100000 bytes arrived, so 3000 ms with 50000 bytes gives
			// 2.
			for (int i = 0; i < timeoutStepsMs.length; i++) {
				if (i == timeoutStepsMs.length - 1 || totalTime < timeoutStepsMs[i]) {
					this.timeoutIndex = i;
					break;
				}
			}
			this.priority = this.timeoutIndex;
			if (totalBytes < 100000) { //数据量不足时再降低一级优先级
				this.priority = Math.min(MAX_PRIORITY, priority + 1);
			}
		}

		public void resetFailures() {
			failCount = 0;
		}

		public void recordFailure() {
			failCount++;
			if (failCount == 10) { //累计10次后提升一级优先级
				priority = Math.max(INITIAL_PRIORITY, priority - 1);
				failCount = 0;
			}
		}

		public void reset() {
			failCount = 0;
			timeoutIndex = INITIAL_TIMEOUT_INDEX;
			priority = INITIAL_PRIORITY;
		}


		@Override
		public String
		toString() {
			return "PriorityDomain [unage=" + failCount + ", domain=" + domain + ", domaintype=" + domainType
				+ ", timeoutidx=" + timeoutIndex + ", ipriority=" + priority + "]";
		}
	}
}
