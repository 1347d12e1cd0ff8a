/*
 * Immutable holder for the CRM details matched to a caller, with value-based equals, hashCode and
 * toString in the shape of a Kotlin data class. Two matches are equal only when all 21 fields are
 * equal, and nullable fields are compared null-safely through Intrinsics.areEqual. phoneMatchKey
 * is the one reference field that must not be null: equals on this object and hashCode dereference
 * it directly.
 */
package app.callerid;

import kotlin.jvm.internal.Intrinsics;

/** CRM details matched to a calling number. */
public final class CallerMatch {
    /**
     * Text fields; only phoneMatchKey must be non-null. Time values such as nextFollowupAt and
     * lastCallAt are kept as strings.
     */
    public final String phoneMatchKey, phoneE164, customerName, companyName, customerCode,
        partyType, status, branchName, salesOwner, followupStatus, nextFollowupAt,
        lastCallAt, lastCallOutcome, proposalStatus, assignedState;
    /**
     * Boxed so that a missing id stays null; Customer360Action and OpenCrmAction map null to 0.
     */
    public final Long leadId, customerId, branchId;
    public final int duplicateCount;
    /**
     * Boxed counts, where null means no value, which is distinct from 0.
     */
    public final Integer totalCalls, openFollowups;

    /**
     * Parameter order differs from field declaration order: leadId, customerId and branchId follow
     * status, and totalCalls comes before assignedState. Positional callers must follow this list.
     */
    public CallerMatch(String phoneMatchKey, String phoneE164, String customerName, String companyName,
            String customerCode, String partyType, String status, Long leadId, Long customerId,
            Long branchId, int duplicateCount, String branchName, String salesOwner,
            String followupStatus, String nextFollowupAt, String lastCallAt, String lastCallOutcome,
            String proposalStatus, Integer totalCalls, String assignedState, Integer openFollowups) {
        this.phoneMatchKey = phoneMatchKey;
        this.phoneE164 = phoneE164;
        this.customerName = customerName;
        this.companyName = companyName;
        this.customerCode = customerCode;
        this.partyType = partyType;
        this.status = status;
        this.leadId = leadId;
        this.customerId = customerId;
        this.branchId = branchId;
        this.duplicateCount = duplicateCount;
        this.branchName = branchName;
        this.salesOwner = salesOwner;
        this.followupStatus = followupStatus;
        this.nextFollowupAt = nextFollowupAt;
        this.lastCallAt = lastCallAt;
        this.lastCallOutcome = lastCallOutcome;
        this.proposalStatus = proposalStatus;
        this.totalCalls = totalCalls;
        this.assignedState = assignedState;
        this.openFollowups = openFollowups;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CallerMatch)) {
            return false;
        }
        CallerMatch other = (CallerMatch) o;
        // Compares exactly the fields that hashCode mixes, so equal objects always hash alike.
        return phoneMatchKey.equals(other.phoneMatchKey)
                && Intrinsics.areEqual(phoneE164, other.phoneE164)
                && Intrinsics.areEqual(customerName, other.customerName)
                && Intrinsics.areEqual(companyName, other.companyName)
                && Intrinsics.areEqual(customerCode, other.customerCode)
                && Intrinsics.areEqual(partyType, other.partyType)
                && Intrinsics.areEqual(status, other.status)
                && Intrinsics.areEqual(leadId, other.leadId)
                && Intrinsics.areEqual(customerId, other.customerId)
                && Intrinsics.areEqual(branchId, other.branchId)
                && duplicateCount == other.duplicateCount
                && Intrinsics.areEqual(branchName, other.branchName)
                && Intrinsics.areEqual(salesOwner, other.salesOwner)
                && Intrinsics.areEqual(followupStatus, other.followupStatus)
                && Intrinsics.areEqual(nextFollowupAt, other.nextFollowupAt)
                && Intrinsics.areEqual(lastCallAt, other.lastCallAt)
                && Intrinsics.areEqual(lastCallOutcome, other.lastCallOutcome)
                && Intrinsics.areEqual(proposalStatus, other.proposalStatus)
                && Intrinsics.areEqual(totalCalls, other.totalCalls)
                && Intrinsics.areEqual(assignedState, other.assignedState)
                && Intrinsics.areEqual(openFollowups, other.openFollowups);
    }

    @Override
    public final int hashCode() {
        // Each step multiplies by 31 and adds the next field's hash, with null fields adding 0.
        // Example with two fields: key hash 7 and phoneE164 null gives 7*31+0 = 217. Int overflow
        // simply wraps.
        int result = phoneMatchKey.hashCode();
        result = result * 31 + (phoneE164 == null ? 0 : phoneE164.hashCode());
        result = result * 31 + (customerName == null ? 0 : customerName.hashCode());
        result = result * 31 + (companyName == null ? 0 : companyName.hashCode());
        result = result * 31 + (customerCode == null ? 0 : customerCode.hashCode());
        result = result * 31 + (partyType == null ? 0 : partyType.hashCode());
        result = result * 31 + (status == null ? 0 : status.hashCode());
        result = result * 31 + (leadId == null ? 0 : leadId.hashCode());
        result = result * 31 + (customerId == null ? 0 : customerId.hashCode());
        result = result * 31 + (branchId == null ? 0 : branchId.hashCode());
        // Integer.hashCode of an int is the value itself, so a duplicateCount of 3 adds 3.
        result = result * 31 + Integer.hashCode(duplicateCount);
        result = result * 31 + (branchName == null ? 0 : branchName.hashCode());
        result = result * 31 + (salesOwner == null ? 0 : salesOwner.hashCode());
        result = result * 31 + (followupStatus == null ? 0 : followupStatus.hashCode());
        result = result * 31 + (nextFollowupAt == null ? 0 : nextFollowupAt.hashCode());
        result = result * 31 + (lastCallAt == null ? 0 : lastCallAt.hashCode());
        result = result * 31 + (lastCallOutcome == null ? 0 : lastCallOutcome.hashCode());
        result = result * 31 + (proposalStatus == null ? 0 : proposalStatus.hashCode());
        result = result * 31 + (totalCalls == null ? 0 : totalCalls.hashCode());
        result = result * 31 + (assignedState == null ? 0 : assignedState.hashCode());
        result = result * 31 + (openFollowups == null ? 0 : openFollowups.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        // Null fields print as "null" through string concatenation.
        return "CallerMatch(phoneMatchKey=" + phoneMatchKey + ", phoneE164=" + phoneE164
                + ", customerName=" + customerName + ", companyName=" + companyName
                + ", customerCode=" + customerCode + ", partyType=" + partyType + ", status=" + status
                + ", leadId=" + leadId + ", customerId=" + customerId + ", branchId=" + branchId
                + ", duplicateCount=" + duplicateCount + ", branchName=" + branchName
                + ", salesOwner=" + salesOwner + ", followupStatus=" + followupStatus
                + ", nextFollowupAt=" + nextFollowupAt + ", lastCallAt=" + lastCallAt
                + ", lastCallOutcome=" + lastCallOutcome + ", proposalStatus=" + proposalStatus
                + ", totalCalls=" + totalCalls + ", assignedState=" + assignedState
                + ", openFollowups=" + openFollowups + ")";
    }
}
