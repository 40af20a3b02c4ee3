/*
 * Holds the four text parts of a partner offer, namely the main text, terms, description and
 * footer, as independent strings with getters and setters and no checks.
 */
package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;

public class WibmoAppPartnerOffers implements Serializable {
        
        private static final long serialVersionUID = 1L;
        
        /**
         * All four fields start null and are returned exactly as set, so callers must handle a
         * missing part themselves.
         */
        private String partnerOffer;
        private String partnerOfferTerms;
        private String partnerOfferDescription; 
        private String partnerOfferFooter; 
        
        public String getPartnerOffer() {
                return partnerOffer;
        }
        public void setPartnerOffer(String partnerOffer) {
                this.partnerOffer = partnerOffer;
        }
        public String getPartnerOfferTerms() {
                return partnerOfferTerms;
        }
        public void setPartnerOfferTerms(String partnerOfferTerms) {
                this.partnerOfferTerms = partnerOfferTerms;
        }
        public String getPartnerOfferDescription() {
                return partnerOfferDescription;
        }
        public void setPartnerOfferDescription(String partnerOfferDescription) {
                this.partnerOfferDescription = partnerOfferDescription;
        }
        public String getPartnerOfferFooter() {
                return partnerOfferFooter;
        }
        public void setPartnerOfferFooter(String partnerOfferFooter) {
                this.partnerOfferFooter = partnerOfferFooter;
        }
        
        
}
