// Stand-in for the AdMob mediation SDK's ad request, which the adapters pass along unread.
package com.google.ads.mediation;

public class MediationAdRequest {
}
