package com.evtetec.id.android.localdata.sso;

import android.support.annotation.VisibleForTesting;

import com.evtetec.id.android.processor.DIDInternalElement;

/**
 * Data Object for retrieving and storing SSO properties.
 */
@DIDInternalElement
public class DIDSSOProperties {
    private final String refreshToken;
    private final String swid;
    private final String ssoNamespace;
    private final String refreshTokenExpires;
    /**
     * Not final, unlike the other fields, though no shown code changes it after construction.
     */
    private String ssoAppPackageName;

    /**
     * Getter to retrieve refresh token.
     * @return the refresh token
     */
    @DIDInternalElement
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Getter to retrieve swid.
     * @return the swid
     */
    @DIDInternalElement
    public String getSwid() {
        return swid;
    }

    /**
     * Getter to retrieve SSO Namespace.
     * @return the sso namespace
     */
    @DIDInternalElement
    public String getSSONamespace() {
        return ssoNamespace;
    }

    /**
     * Getter to retrieve refresh token expires.
     * @return the refresh token expires
     */
    @DIDInternalElement
    public String getRefreshTokenExpires() {
        return refreshTokenExpires;
    }

    /**
     * Getter to retrieve the SSO app package name.
     * @return the package name
     */
    @DIDInternalElement
    public String getSSOAppPackageName() {
        return ssoAppPackageName;
    }

    /**
     * Copies each builder field once; all fields except the package name are final after
     * construction.
     */
    @DIDInternalElement
    @VisibleForTesting
    protected DIDSSOProperties(SSOPropertiesBuilder builder) {
        refreshToken = builder.refreshToken;
        swid = builder.swid;
        ssoNamespace = builder.ssoNamespace;
        refreshTokenExpires = builder.refreshTokenExpires;
        ssoAppPackageName = builder.ssoAppPackageName;
    }

    /**
     * No setter is required and build() does no checks, so any property left unset is null in the
     * result.
     */
    @DIDInternalElement
    public static class SSOPropertiesBuilder {
        private String refreshToken;
        private String swid;
        private String ssoNamespace;
        private String refreshTokenExpires;
        private String ssoAppPackageName;

        @DIDInternalElement
        public SSOPropertiesBuilder refreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        @DIDInternalElement
        public SSOPropertiesBuilder swid(String swid) {
            this.swid = swid;
            return this;
        }

        @DIDInternalElement
        public SSOPropertiesBuilder ssoNamespace(String ssoNamespace) {
            this.ssoNamespace = ssoNamespace;
            return this;
        }

        /**
         * The expiry is kept as a String; no format is checked or parsed here.
         */
        @DIDInternalElement
        public SSOPropertiesBuilder refreshTokenExpires(String refreshExpires) {
            this.refreshTokenExpires = refreshExpires;
            return this;
        }

        @DIDInternalElement
        public SSOPropertiesBuilder ssoAppPackageName(String ssoAppPackageName) {
            this.ssoAppPackageName = ssoAppPackageName;
            return this;
        }

        @DIDInternalElement
        public DIDSSOProperties build() {
            // Each call makes a new instance from the builder's current values, so one builder can
            // produce several objects.
            return new DIDSSOProperties(this);
        }
    }
}
