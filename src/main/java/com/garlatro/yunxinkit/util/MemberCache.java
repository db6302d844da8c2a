/*
 * Tracks the members of a room in three lists: everyone known, those who have joined and those
 * still awaited. The constructor copies the given list into the known and waiting lists.
 * onMemberJoined moves a member from waiting to joined and onMemberLeft drops it from both, each
 * resolving the account through findMember. Membership tests rely on Member.equals through
 * ArrayList.contains and remove.
 */
package com.garlatro.yunxinkit.util;

import android.text.TextUtils;
import android.util.Log;

import com.garlatro.yunxinkit.bean.Member;

import java.util.ArrayList;
import java.util.List;

public class MemberCache {

    private ArrayList<Member> allMembers;
    private ArrayList<Member> joinedMembers;
    private ArrayList<Member> waitingMembers;

    public MemberCache(List<Member> memberList){
        allMembers = new ArrayList<>(memberList);
        joinedMembers = new ArrayList<>();
        waitingMembers = new ArrayList<>(memberList);
    }

    /**
     * Placeholder named "..." with the temp flag set, used for accounts not in the known list.
     */
    public static Member createTempMember(String accId){
        Member temp = new Member();
        temp.id = accId;
        temp.name = "...";
        temp.temp = true;
        return temp;
    }

    /**
     * Empties the lists in place; since the getters return these same objects, callers holding
     * them also see them empty.
     */
    public void clear(){
        if (allMembers != null){
            allMembers.clear();
        }
        if (joinedMembers != null){
            joinedMembers.clear();
        }
        if (waitingMembers != null){
            waitingMembers.clear();
        }
    }

    public void addTempMember(Member tempMember) {
        if (!allMembers.contains(tempMember)){
            allMembers.add(tempMember);
            Log.d("MemberCache","addTempMember add all" + tempMember.name + " " + tempMember.id);
            // Added to waiting only when it was new to the known list, so a member already known
            // is not put back into waiting.
            if (!waitingMembers.contains(tempMember)){
                waitingMembers.add(tempMember);
                Log.d("MemberCache","addTempMember add wait" + tempMember.name + " " + tempMember.id);
            }
        }
    }

    /**
     * Replaces only the known list; joined and waiting keep their current contents.
     */
    public void setAllMembers(List<Member> memberList) {
        allMembers = new ArrayList<>(memberList);
    }

    /**
     * Returns the live list, so changes made by the caller alter the cache.
     */
    public ArrayList<Member> getJoinedMembers() {
        return joinedMembers;
    }

    public void onMemberJoined(String accountId) {
        // An unknown account yields a fresh temp member, which is added to joined without being
        // added to the known list.
        Member member = findMember(accountId);
        if (member != null){
            if (!joinedMembers.contains(member)){
                joinedMembers.add(member);
                Log.d("MemberCache","memberJoined add join " + member.name + " " + member.id);
            }
            if (waitingMembers.contains(member)) {
                waitingMembers.remove(member);
                Log.d("MemberCache","memberJoined remove wait " + member.name + " " + member.id);
            }
        }
    }

    public ArrayList<Member> getWaitingMembers() {
        return waitingMembers;
    }

    public void onMemberLeft(String accountId) {
        Member member = findMember(accountId);
        if (member != null) {
            if (joinedMembers.contains(member)) {
                joinedMembers.remove(member);
            }
            if (waitingMembers.contains(member)) {
                waitingMembers.remove(member);
            }
            if(allMembers.contains(member)) {
            }
        }
    }

    // Unknown accounts get a temporary placeholder member
    public Member findMember(String accountId){
        // The placeholder for an unknown account is not stored, so each miss creates a new object;
        // null comes back only when allMembers is null.
        if (allMembers != null){
            for (Member member : allMembers) {
                if (TextUtils.equals(member.id,accountId)){
                    return member;
                }
            }
            return createTempMember(accountId);
        }
        return null;
    }
}
