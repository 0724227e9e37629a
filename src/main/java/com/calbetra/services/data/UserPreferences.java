package com.calbetra.services.data;

import com.calbetra.services.ProductArchiveService;
import com.calbetra.services.ServiceFailure;

import java.beans.Transient;
import java.io.File;
import java.io.Serializable;
import java.nio.file.FileSystems;

/**
 * UserPreferences holds user preferences such as the product storage location, the representative
 * and proxy settings
 *
 */
public final class UserPreferences implements Serializable {

    private static final long serialVersionUID = 6099461776385021587L;

    /**
     * A null or empty value means no location is chosen yet, and calculateProductStorageLocation
     * then derives a default.
     */
    private String productStorageLocation;

    private String defaultProductStorageLocationName;

    /**
     * This defaults to true, so a new preferences object shows the startup info.
     */
    private boolean showUserStartupInfo = true;

    private Representative representative;

    /* Proxy support */
    private boolean useProxy;

    private String proxyHost;

    /**
     * The port is boxed so an unset port stays null rather than 0.
     */
    private Integer proxyPort;

    /**
     * Get product storage location
     *
     * @return
     */
    public final String getProductStorageLocation() {
        return this.productStorageLocation;
    }

    public final void setProductStorageLocation(String productStorageLocation) {
        this.productStorageLocation = productStorageLocation;
    }

    @Transient
    public final String getDefaultProductStorageLocationName() {
        return this.defaultProductStorageLocationName;
    }

    public final void setDefaultProductStorageLocationName(String defaultProductStorageLocationName) {
        this.defaultProductStorageLocationName = defaultProductStorageLocationName;
    }

    /**
     * Get show user startup information
     *
     * @return
     */
    public final boolean isShowUserStartupInfo() {
        return this.showUserStartupInfo;
    }

    /**
     * Set show user startup information
     *
     * @param showUserStartupInfo
     */
    public final void setShowUserStartupInfo(boolean showUserStartupInfo) {
        this.showUserStartupInfo = showUserStartupInfo;
    }

    /**
     * Get representative
     *
     * @return
     */
    public final Representative getRepresentative() {
        return this.representative;
    }

    /**
     * Set representative
     *
     * @param representative
     */
    public final void setRepresentative(Representative representative) {
        this.representative = representative;
    }

    /**
     * Get if should use proxy
     *
     * @return
     */
    public final boolean isUseProxy() {
        return this.useProxy;
    }

    /**
     * Set should use proxy
     *
     * @param useProxy
     */
    public final void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    /**
     * Get proxy host
     *
     * @return
     */
    public final String getProxyHost() {
        return this.proxyHost;
    }

    /**
     * Set proxy host
     *
     * @param proxyHost
     */
    public final void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * Get proxy port
     *
     * @return
     */
    public final Integer getProxyPort() {
        return this.proxyPort;
    }

    /**
     * Set proxy port
     *
     * @param proxyPort
     */
    public final void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * New product storage location
     *
     * @param productStorageLocation
     * @throws ServiceFailure
     */
    @Transient
    public final void changeProductStorageLocation(String productStorageLocation) throws ServiceFailure {
        // detect or create product storage location
        new ProductArchiveService().assureProductStorageLocation(FileSystems.getDefault(), productStorageLocation);

        // The location is set only after the folder is assured, so a ServiceFailure leaves the
        // previous location unchanged.
        setProductStorageLocation(productStorageLocation);
    }

    /**
     * Init default product storage location
     *
     * @throws ServiceFailure
     */
    @Transient
    public final void initTaxCasesLocation() throws ServiceFailure {
        // This only fills in a location when none is set; an existing non-empty location is kept.
        final ProductArchiveService products = new ProductArchiveService();
        calculateProductStorageLocation(products.getDefaultRootLocation());
    }

    /**
     * With a "/" separator, root "/home/u" and name "Products" give "/home/u/Products". A root
     * that already ends in the separator does not get a second one.
     */
    @Transient
    private final void calculateProductStorageLocation(String tcRootPath) throws ServiceFailure {
        try {
            // The early return keeps a location the user already chose, and the root path is then
            // ignored.
            if (getProductStorageLocation() != null && !getProductStorageLocation().isEmpty())
                return;

            // define if root folder finishes with file separator
            if (!tcRootPath.endsWith(File.separator))
                tcRootPath = tcRootPath.concat(File.separator);

            // define product storage location
            final String tcLocation = String.format("%s%s", tcRootPath,
                    getDefaultProductStorageLocationName());

            // detect or create default product storage folder
            new ProductArchiveService().assureProductStorageLocation(FileSystems.getDefault(), tcLocation);

            // set default product storage location
            setProductStorageLocation(tcLocation);
        } catch (Exception ex) {
            // Any failure, including a null root path, is wrapped with the method name so callers
            // only see ServiceFailure.
            throw new ServiceFailure(
                    String.format("%s#calculateProductStorageLocation: error trying to set default product storage location",
                            getClass().getSimpleName()), ex);
        }
    }

}
