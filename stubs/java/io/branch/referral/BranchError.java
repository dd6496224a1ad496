// Stands in for io.branch.referral.BranchError of the Branch deep-link service (an outside
// service): the error a session hands its listener. The stand-in session never fails.
package io.branch.referral;

public class BranchError {
}
