/*
 * Exercises ProductArchiveService on the default file system in a JUnit temporary directory:
 * before each test an archive is written from fixed metadata and model bytes, and the tests then
 * read it back, add artifacts and annexes, unpack and repack it, export and publish it, update,
 * rename, move and delete it, and check that altered content is refused. Metadata is read through
 * glob patterns for the metadata file and its .sign file, and content through the artifacts
 * container name. The tests expect content changed outside the service to fail these reads.
 */
package com.calbetra.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbetra.services.data.Annex;
import com.calbetra.services.data.AnnexContent;
import com.calbetra.services.data.AnnexMetadata;
import com.calbetra.services.data.ArtifactContent;
import com.calbetra.services.data.ProductArtifactContent;
import com.calbetra.services.data.ProductBinArtifactMetadata;
import com.calbetra.services.data.ProductMetadata;
import com.calbetra.services.data.ProductPdfArtifactMetadata;
import com.calbetra.services.data.SerializableProduct;
import com.calbetra.services.data.User;
import com.calbetra.services.signature.ContentSigner;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProductArchiveServiceTest {

  private static final FileSystem FS = FileSystems.getDefault();
  /**
   * Model bytes written as the binary artifact; every read of the model is compared against them.
   */
  private static final byte[] MODEL = bytes("model values");

  /**
   * JUnit creates one test instance per test method by default, so each test gets its own service
   * and signer.
   */
  private final ProductArchiveService service = new ProductArchiveService(new ContentSigner());

  /**
   * JUnit injects a fresh directory for each test; the archive lives here under the metadata's
   * name.
   */
  @TempDir
  Path dir;

  private ProductMetadata metadata;

  @BeforeEach
  void createArchive() throws Exception {
    metadata = new ProductMetadata();
    metadata.setName("tax-2021.zip");
    metadata.setMetaVersion("v1");
    metadata.setApplicationYear(2021);
    metadata.setMetadataName("taxcase_v1.json");
    metadata.setAnnexesContainerName("annexes");
    metadata.setArtifactsContainerName("artifacts");
    metadata.setCreationDate(OffsetDateTime.parse("2021-03-01T10:15:30+01:00"));
    // The user is a dynamic proxy whose getId returns 7 while its handler returns null for every
    // other method, so the metadata carries only a user id.
    metadata.setUser((User) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { User.class },
        (proxy, method, args) -> "getId".equals(method.getName()) ? 7L : null));
    final ProductBinArtifactMetadata bin = new ProductBinArtifactMetadata();
    bin.setName("taxcase_v1.bin");
    // The recorded size of the binary artifact matches the model length.
    bin.setSize((long) MODEL.length);
    metadata.setProductBinArtifact(bin);

    // Writes the archive named tax-2021.zip into dir; archive() resolves to the same path.
    service.createProductArchive(metadata, MODEL, dir.toString(), FS);
  }

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  private String archive() {
    return dir.resolve(metadata.getName()).toString();
  }

  private SerializableProduct readMetadata(String archive) throws ServiceFailure {
    // The two patterns name the metadata file and its .sign file at the top level of the archive.
    return service.getProductMetadataFromArchive(archive, "glob:/taxcase_v1.json", "glob:/taxcase_v1.json.sign", FS);
  }

  private AnnexMetadata annex(String name) {
    final AnnexMetadata annex = new AnnexMetadata();
    // Each annex is tied to the shared metadata and typed as PDF.
    annex.setProduct(metadata);
    annex.setName(name);
    annex.setMimeType("application/pdf");
    return annex;
  }

  @Test
  void createdArchiveReadsBackItsMetadataAndContent() throws Exception {
    final SerializableProduct product = readMetadata(archive());

    assertEquals("v1", product.getMetaVersion());
    assertEquals(2021, product.getApplicationYear());
    // isEqual compares instants, so the check holds even if the offset read back differs from the
    // one written.
    assertTrue(metadata.getCreationDate().isEqual(product.getCreationDate()));
    assertEquals("taxcase_v1.bin", product.getArtifacts().get(0).getName());
    assertArrayEquals(MODEL, service.getArtifactContentFromArchive(archive(), "artifacts", "taxcase_v1.bin", FS));
  }

  @Test
  void artifactsAreSavedAndReadZippedAndUnpacked() throws Exception {
    final ProductPdfArtifactMetadata pdf = new ProductPdfArtifactMetadata();
    pdf.setName("product_1.pdf");
    pdf.setDescription("The return");
    metadata.getProductPdfArtifacts().add(pdf);
    // The PDF is added to the metadata before saving, so the archive metadata is expected to list
    // two artifacts, the model binary and this PDF.
    service.saveArtifactInArchive(metadata, "product_1.pdf", bytes("%PDF-1"), null, dir.toString(), FS);

    assertArrayEquals(bytes("%PDF-1"), service.getArtifactContentFromArchive(archive(), "artifacts", "product_1.pdf", FS));
    assertEquals(2, readMetadata(archive()).getArtifacts().size());
    assertTrue(readMetadata(archive()).getArtifacts().stream().anyMatch(artifact -> "The return".equals(artifact.getDescription())));

    final Path unpacked = dir.resolve("unpacked");
    // After unpacking, the unpacked calls work on plain files; the PDF saved into the zip before
    // unpacking stays readable beside the new receipt.
    service.unpackArchive(archive(), FS, FS, unpacked.toString());
    service.saveArtifactInUnpackedArchive(metadata, "receipt_1.pdf", bytes("%PDF-2"), null, unpacked.toString(), FS);

    assertArrayEquals(bytes("%PDF-2"), service.getArtifactContentFromUnpackedArchive(unpacked.toString(), "artifacts", "receipt_1.pdf", FS));
    assertArrayEquals(bytes("%PDF-1"), service.getArtifactContentFromUnpackedArchive(unpacked.toString(), "artifacts", "product_1.pdf", FS));
  }

  @Test
  void annexesAreSavedListedAndDeleted() throws Exception {
    final AnnexMetadata scan = annex("scan.pdf");
    service.saveAnnexInArchive(scan, bytes("scan"), dir.toString());
    // The annex list is written into the archive metadata in a separate step; the read below
    // expects the annex name there.
    service.updateProductMetadataInArchive(metadata, List.of(scan), dir.toString(), FS);

    assertArrayEquals(bytes("scan"), service.getAnnexFromArchive(scan, archive()));
    assertEquals("scan.pdf", readMetadata(archive()).getAnnexes().get(0).getName());
    final Map<Annex, byte[]> all = service.getAllAnnexesFromArchive(List.of(scan), metadata, dir.toString());
    assertArrayEquals(bytes("scan"), all.get(scan));
    // Deleting returns true, and a later read of the same annex throws ServiceFailure.
    assertTrue(service.deleteAnnexFromArchive(scan, dir.toString()));
    assertThrows(ServiceFailure.class, () -> service.getAnnexFromArchive(scan, archive()));

    Files.createDirectories(dir.resolve("root"));
    // Here the unpacked directory is named after the archive inside root, and the unpacked annex
    // calls get root as their base, unlike the artifact calls that get the unpacked directory
    // itself.
    service.unpackArchive(archive(), FS, FS, dir.resolve("root").resolve(metadata.getName()).toString());
    final AnnexMetadata letter = annex("letter.pdf");
    service.saveAnnexInUnpackedArchive(letter, bytes("letter"), dir.resolve("root").toString(), FS);

    assertArrayEquals(bytes("letter"), service.getAnnexFromUnpackedArchive(letter, dir.resolve("root").toString(), FS));
    assertEquals(1, service.getAllAnnexesFromUnpackedArchive(List.of(letter), metadata, dir.resolve("root").toString(), FS).size());
    assertTrue(service.deleteAnnexFromUnpackedArchive(letter, dir.resolve("root").toString(), FS));
  }

  @Test
  void unpackedArchivePacksToTheSameArchive() throws Exception {
    final Path unpacked = dir.resolve("unpacked");
    service.unpackArchive(archive(), FS, FS, unpacked.toString());
    // Unpacking twice into the same directory is expected to succeed, while a target whose parent
    // does not exist throws ServiceFailure.
    service.unpackArchive(archive(), FS, FS, unpacked.toString());
    assertThrows(ServiceFailure.class, () -> service.unpackArchive(archive(), FS, FS, dir.resolve("missing").resolve("unpacked").toString()));
    // packArchive returns zip bytes; writeCompleteArchive stores them as a new file that reads
    // back like the original.
    final byte[] packed = service.packArchive(unpacked.toString(), FS);
    final String copy = dir.resolve("copy.zip").toString();
    service.writeCompleteArchive(copy, packed, FS);

    assertEquals("v1", readMetadata(copy).getMetaVersion());
    assertArrayEquals(MODEL, service.getArtifactContentFromArchive(copy, "artifacts", "taxcase_v1.bin", FS));
    // getProductContent works on zip bytes and takes full entry paths, container included, for the
    // content and its signature.
    assertArrayEquals(MODEL, service.getProductContent(packed, "artifacts/taxcase_v1.bin", "artifacts/taxcase_v1.bin.sign"));
  }

  @Test
  void exportedAndPublishedArchivesCarryTheProduct() throws Exception {
    final AnnexContent annexContent = new AnnexContent();
    annexContent.setAnnexMetadata(annex("scan.pdf"));
    annexContent.setContent(bytes("scan"));
    final ProductArtifactContent pdf = new ProductArtifactContent();
    final ProductPdfArtifactMetadata pdfMetadata = new ProductPdfArtifactMetadata();
    pdfMetadata.setName("product_1.pdf");
    pdf.setArtifactMetadata(pdfMetadata);
    pdf.setContent(bytes("%PDF-1"));

    // The export bundles the model, one PDF artifact and one annex into bytes, which are written
    // as a separate archive and read back.
    final byte[] export = service.createProductArchiveForExport(metadata, MODEL, List.<ArtifactContent>of(pdf), List.of(annexContent), dir.toString());
    final String exported = dir.resolve("exported.zip").toString();
    service.writeCompleteArchive(exported, export, FS);

    assertEquals("scan.pdf", readMetadata(exported).getAnnexes().get(0).getName());
    assertArrayEquals(bytes("%PDF-1"), service.getArtifactContentFromArchive(exported, "artifacts", "product_1.pdf", FS));

    final ProductArtifactContent bin = new ProductArtifactContent();
    bin.setContent(MODEL);
    // Publishing returns a pair whose right side holds the archive bytes, from which the signed
    // model is read back.
    final byte[] published = service.createProductArchiveForPublish(metadata, bin).getRight();
    assertArrayEquals(MODEL, service.getProductContent(published, "artifacts/taxcase_v1.bin", "artifacts/taxcase_v1.bin.sign"));
  }

  @Test
  void updatedProductIsReadBack() throws Exception {
    metadata.setRemarks("second version");
    // With true the update goes into the zip archive under dir; with false, further down, it goes
    // into an archive unpacked under root and named after the archive.
    service.updateProductInArchive(metadata, bytes("new values"), null, dir.toString(), FS, true);

    assertEquals("second version", readMetadata(archive()).getRemarks());
    assertArrayEquals(bytes("new values"), service.getArtifactContentFromArchive(archive(), "artifacts", "taxcase_v1.bin", FS));

    Files.createDirectories(dir.resolve("root"));
    service.unpackArchive(archive(), FS, FS, dir.resolve("root").resolve(metadata.getName()).toString());
    service.updateProductInArchive(metadata, bytes("third values"), null, dir.resolve("root").toString(), FS, false);
    assertArrayEquals(bytes("third values"), service.getArtifactContentFromUnpackedArchive(
        dir.resolve("root").resolve(metadata.getName()).toString(), "artifacts", "taxcase_v1.bin", FS));
  }

  @Test
  void archivesAreRenamedMovedAndDeleted() throws Exception {
    service.renameArchive(metadata.getName(), "renamed.zip", dir.toString(), FS);
    // moveArchive takes the new name first, then the source file and then the target directory
    // returned for the elsewhere location.
    final Path elsewhere = service.assureProductStorageLocation(FS, dir.toString(), "elsewhere");
    service.moveArchive("moved.zip", dir.resolve("renamed.zip").toString(), elsewhere.toString(), FS);

    // getFileNames lists names by suffix, and only the moved archive is found.
    assertEquals(List.of("moved.zip"), service.getFileNames(elsewhere.toString(), ".zip"));
    assertEquals("v1", readMetadata(elsewhere.resolve("moved.zip").toString()).getMetaVersion());
    assertTrue(service.deleteArchive("moved.zip", elsewhere.toString(), FS));
    service.deleteArchiveStructure(elsewhere.toString(), FS);
    // deleteArchiveStructure removes the location directory itself.
    assertFalse(Files.exists(elsewhere));
  }

  @Test
  void tamperedOrMissingContentIsRefused() throws Exception {
    final Path unpacked = dir.resolve("unpacked");
    service.unpackArchive(archive(), FS, FS, unpacked.toString());
    // Overwriting the unpacked model without updating its signature must make the read fail.
    Files.write(unpacked.resolve("artifacts/taxcase_v1.bin"), bytes("forged values"));

    assertThrows(ServiceFailure.class,
        () -> service.getArtifactContentFromUnpackedArchive(unpacked.toString(), "artifacts", "taxcase_v1.bin", FS));
    assertThrows(ServiceFailure.class,
        () -> service.getArtifactContentFromArchive(archive(), "artifacts", "missing.pdf", FS));
    final byte[] forged = service.packArchive(unpacked.toString(), FS);
    // From packed bytes a failed check yields an empty array instead of an exception.
    assertEquals(0, service.getProductContent(forged, "artifacts/taxcase_v1.bin", "artifacts/taxcase_v1.bin.sign").length);

    // Replacing the metadata file likewise breaks its signature, so reading the repacked archive
    // throws ServiceFailure.
    Files.write(unpacked.resolve("taxcase_v1.json"), bytes("{\"metaVersion\":\"v2\"}"));
    final String repacked = dir.resolve("repacked.zip").toString();
    service.writeCompleteArchive(repacked, service.packArchive(unpacked.toString(), FS), FS);
    assertThrows(ServiceFailure.class, () -> readMetadata(repacked));
  }
}
