/*
 * Contract of the product service. Every method is a default that throws
 * UnsupportedOperationException, so an implementation overrides only the operations it supports,
 * and any other call fails at run time. It covers products and their metadata, shared metadata,
 * artifacts, annexes and drop boxes, plus user access, unlocking, logout and token revocation.
 * Each listing method returns a Stream page chosen by offset, limit, filter and sort orders. Each
 * listing method has a count partner that takes the same offset, limit, owner and filter.
 */
package com.calbetra.services;

import com.calbetra.component.eventbus.SerializableEventBus;
import com.calbetra.services.config.AppConfiguration;
import com.calbetra.services.data.Annex;
import com.calbetra.services.data.AnnexContent;
import com.calbetra.services.data.AnnexMetadata;
import com.calbetra.services.data.AnnexMetadataFilter;
import com.calbetra.services.data.ArtifactContent;
import com.calbetra.services.data.DropBoxMetadata;
import com.calbetra.services.data.Product;
import com.calbetra.services.data.ProductArtifact;
import com.calbetra.services.data.ProductMetadata;
import com.calbetra.services.data.ProductMetadataFilter;
import com.calbetra.services.data.SharedProductMetadata;
import com.calbetra.services.data.SharedProductMetadataFilter;
import com.calbetra.services.data.User;
import com.vaadin.flow.data.provider.QuerySortOrder;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

public interface ProductService
{
	/**
	 * Receives the event bus, configuration, socket timeout, locale and user name; the default
	 * throws, so an implementation that needs them must override it.
	 */
	default void initialize(
			SerializableEventBus bus
			, AppConfiguration configuration
			, int socketTimeout
			, Locale locale
			, String username
			)
	{
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	/**
	 * The Optional result lets an implementation report a missing product as empty rather than
	 * null; the default throws the unchecked UnsupportedOperationException, not the declared
	 * ServiceException.
	 */
	default Optional<Product> findProduct(User owner, String metaVersion, String name) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	/**
	 * Paged query: offset and limit select the window, the filter narrows the owner's metadata,
	 * and orders uses the Vaadin QuerySortOrder type.
	 */
	default Stream<ProductMetadata> listProductMetadata(int offset, int limit, User owner,
		ProductMetadataFilter filter, List<QuerySortOrder> orders)
	{
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	/**
	 * Count partner of listProductMetadata; it takes the same offset, limit, owner and filter but
	 * no sort orders.
	 */
	default int countProductMetadata(int offset, int limit, User owner, ProductMetadataFilter filter) {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	/**
	 * Same paging, filter and sort-order shape as listProductMetadata, applied to shared product
	 * metadata, with countSharedProductMetadata as its count partner.
	 */
	default Stream<SharedProductMetadata> listSharedProductMetadata(int offset, int limit, User owner,
		SharedProductMetadataFilter filter, List<QuerySortOrder> orders)
	{
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default int countSharedProductMetadata(int offset, int limit, User owner, SharedProductMetadataFilter filter) {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	/**
	 * Takes a whole list for one owner in a single call and returns an int;
	 * removeSharedProductMetadata below has the same signature.
	 */
	default int addSharedProductMetadata(User owner, List<SharedProductMetadata> metadataList) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default int removeSharedProductMetadata(User owner, List<SharedProductMetadata> metadataList) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default void logout(User owner) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	/**
	 * Returns two lists of strings in a commons-lang Pair, read with getLeft and getRight.
	 */
	default Pair<List<String>, List<String>> getUserAccess(User owner) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	/**
	 * Maps a byte array to a byte array and declares no checked exception, so any failure in an
	 * implementation must surface as an unchecked exception.
	 */
	default byte[] transformBytes(byte[] content) {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default void unlockUser(User owner) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default ProductMetadata saveProductMetadata(ProductMetadata product, byte[] content, boolean revise) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default Optional<Product> uploadProductArtifact(ProductArtifact artifact, ArtifactContent content) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	/**
	 * Returns the metadata and a byte array together in a commons-lang Pair; loadProductPackage
	 * below returns the same shape but takes no content argument.
	 */
	default Pair<ProductMetadata, byte[]> loadProductArtifact(ProductMetadata product, ArtifactContent content) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default DropBoxMetadata updateDropBox(DropBoxMetadata dropbox) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	/**
	 * Looks a drop box up by product and annex type string, and returns an empty Optional when
	 * there is none rather than null.
	 */
	default Optional<DropBoxMetadata> findDropBox(Product product, String annexType) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}
	
	default List<DropBoxMetadata> listDropBoxes(Product product) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default void deleteDropBox(DropBoxMetadata dropbox) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default void revokeToken(String token) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default Annex updateAnnex(Annex annex) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default List<AnnexContent> listAnnexContents(Product annexContainer) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	/**
	 * Annex listing uses the same offset, limit, filter and sort-order paging as the product
	 * listings, with countAnnexMetadata as its count partner.
	 */
	default Stream<AnnexMetadata> listAnnexMetadata(int offset, int limit, User user, AnnexMetadataFilter filter, List<QuerySortOrder> sortOrders) {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default int countAnnexMetadata(int offset, int limit, User user, AnnexMetadataFilter filter) {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	/**
	 * Returns a map from string keys to integer counts; the keys that appear depend on the
	 * implementation.
	 */
	default Map<String, Integer> getAnnexCounts(Product product) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default int countArtifacts(Product product) {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default int countAnnexes(Product product) {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default Annex attachAnnexContent(Annex annex, AnnexContent annexContent) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default Optional<Annex> findAnnex(Product owner, String name) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default void deleteAnnex(Annex annex) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default AnnexContent loadAnnexContent(Annex annex) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default ProductMetadata attachArtifactContent(ProductMetadata product, ArtifactContent content) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	/**
	 * Declares three checked exceptions, so callers must handle ServiceException, AuthException
	 * and MetadataException. A MetadataException may carry the metadata involved through
	 * getMetadata.
	 */
	default Optional<ProductMetadata> findProductMetadata(User user, String location, String name, String version) throws ServiceException, AuthException, MetadataException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default ArtifactContent loadArtifactContent(ProductArtifact artifact) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default ProductMetadata refreshProductMetadata(ProductMetadata metadata) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default void archiveProduct(Product product) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	/**
	 * Identifies the product by two plain string ids instead of a Product object.
	 */
	default void deleteProductFromPersistence(String installationId, String productId) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default ArtifactContent downloadArtifact(ProductArtifact artifact) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	/**
	 * Unlike findProductMetadata, this method declares AuthException but not MetadataException.
	 */
	default Optional<ProductMetadata> findProductMetadataByName(User user, String name, String productId, String metaVersion) throws ServiceException, AuthException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	default Pair<ProductMetadata, byte[]> loadProductPackage(ProductMetadata product) throws ServiceException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

}
