/*
 * Keeps each product as a signed bundle, either a zip archive or a folder tree with the same
 * layout: a JSON metadata entry at the root with its signature beside it, an annexes folder and an
 * artifacts folder. Every stored file there has a sibling whose name adds the signer's suffix. The
 * create methods stream that layout through a ZipOutputStream into a file, a byte array or a
 * temporary file. The update, save, read and delete methods instead open an existing zip as a zip
 * file system, or resolve paths in a folder, and rewrite, verify or remove single entries. One
 * shared ObjectMapper turns metadata into the bytes that get stored and signed, and one
 * ContentSigner signs on every write and checks pairs on read, so reads reject content whose
 * signature does not verify. Methods writing with TRUNCATE_EXISTING or CREATE_NEW expect an
 * archive built earlier by the create or unpack methods, and most failures are logged at SEVERE
 * and rethrown as ServiceFailure wrapping the cause.
 */
package com.calbetra.services;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.base.Strings;
import com.calbetra.services.signature.ContentSigner;
import com.calbetra.services.signature.SigningException;
import com.calbetra.services.util.MimeDetector;
import com.calbetra.services.util.MimeType;
import com.calbetra.services.core.Loggable;
import com.calbetra.services.data.Annex;
import com.calbetra.services.data.AnnexContent;
import com.calbetra.services.data.ArtifactContent;
import com.calbetra.services.data.Product;
import com.calbetra.services.data.ProductMetadata;
import com.calbetra.services.data.SerializableProduct;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds only the mapper and signer set at construction; each method opens and closes its own
 * streams or zip file systems inside try-with-resources, so no archive stays open between calls.
 * The getLogger() used throughout is reached through Loggable.
 */
public final class ProductArchiveService implements Loggable
{
    /**
     * Serializes metadata into the exact bytes that are both written and signed; configured once
     * in the constructor, used by every create, update and save method, and used to parse metadata
     * in getProductMetadataFromArchive.
     */
    private final ObjectMapper objectMapper;
    /**
     * Signs each stored file into a sibling entry named with its signature suffix and verifies
     * those pairs on read; it is null when the instance was built through the no-argument
     * constructor.
     */
    private final ContentSigner signatureService;

    /**
     * Builds the service without a signer, so getSignatureService() returns null; this form fits
     * only the methods that never sign or verify, such as getFileNames, packArchive,
     * unpackArchive, deleteArchive or the rename and move methods.
     */
    public ProductArchiveService()
    {
        this(null);
    }

    /**
     * Stores the signer as given and builds the mapper. The mapper settings decide the bytes that
     * get signed, so changing them changes what later writes sign, while pairs already stored
     * still verify because reads check the stored bytes against the stored signature and never
     * re-serialize.
     */
    public ProductArchiveService(ContentSigner signatureService)
    {
        this.signatureService = signatureService;
        objectMapper = new ObjectMapper();
        // INDENT_OUTPUT pretty-prints the metadata JSON, and PROPAGATE_TRANSIENT_MARKER makes a
        // field declared transient drop its whole property, getters included, from the serialized
        // output.
        objectMapper
                .configure(SerializationFeature.INDENT_OUTPUT, true)
                .configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true);
        // support for JDK8 types.
        objectMapper.registerModule(new Jdk8Module());
        // support for java.time types
        objectMapper.registerModule(new JavaTimeModule());
    }

    /**
     * Returns the bare file names, without parent path, of the direct children of location whose
     * path text ends with extension; there is no recursion and no sorting, so the order is
     * whatever the directory stream yields. Matching is a plain suffix test: extension "zip" also
     * matches a name such as backupzip, while ".zip" needs the dot. No match gives an empty list;
     * a missing or unreadable folder ends in ServiceFailure.
     */
    public final List<String> getFileNames(String location,
                                           final String extension) throws ServiceFailure
    {
        final ArrayList<String> fileNames = new ArrayList<>();
        final DirectoryStream.Filter<Path> filter
                = new DirectoryStream.Filter<Path>()
        {
            @Override
            public boolean accept(Path entry) throws IOException
            {
                // The test runs on the whole path text, and folders pass it the same way as files,
                // so a subfolder whose name ends with the extension is listed as well.
                return entry.toString().endsWith(extension);
            }
        };

        // Try-with-resources releases the directory handle even when the walk throws part way, in
        // which case the names gathered so far are dropped with the exception.
        try (DirectoryStream<Path> filesStream = Files.newDirectoryStream(
                Paths.get(location), filter))
        {
            filesStream.forEach((path) ->
            {
                fileNames.add(path.getFileName().toString());
            });
        }
        catch (Exception e)
        {
            getLogger().log(
                    Level.SEVERE,
                    String.format("%s#getFileNames: error in obtaining a "
                            + "snapshot of file names for folder:%s",
                            this.getClass().getSimpleName(),
                            location),
                    e);

            throw new ServiceFailure(
                    String.format("%s#getFileNames: error in obtaining a "
                            + "snapshot of file names for folder:%s",
                            this.getClass().getSimpleName(),
                            location),
                    e);
        }
        // Only reached when the whole directory was read without error, so a returned list is
        // never a partial snapshot.
        return fileNames;
    }

    /**
     * Writes a new zip file named after the product into archiveLocation on archiveSystem with
     * this entry order: metadata JSON, its signature, an empty annexes folder, the artifacts
     * folder, the product binary and its signature. The metadata is serialized with a null annex
     * list. With a metadata name m.json, a suffix .sig, containers ann and art and a binary
     * app.bin, the entries are m.json, m.json.sig, ann/, art/, art/app.bin and art/app.bin.sig.
     */
    public final void createProductArchive(
            ProductMetadata productMetadata,
            byte[] productContent,
            String archiveLocation,
            FileSystem archiveSystem) throws ServiceFailure
    {
        // The archive file name is the product name itself, with nothing appended, so later
        // methods reopen it through the same archiveLocation plus getName() pair.
        Path archivePath = archiveSystem.getPath(archiveLocation,
                productMetadata.getName());
        // Opening with no options creates the file or truncates an existing one of that name; the
        // parent folder must already exist, which assureProductStorageLocation can ensure.
        try (ZipOutputStream zipOutput = new ZipOutputStream(
                new BufferedOutputStream(Files.newOutputStream(archivePath))))
        {
            // by default don't compress
            zipOutput.setLevel(Deflater.NO_COMPRESSION);

            // create metadata file
            zipOutput.putNextEntry(
                    new ZipEntry(productMetadata.getMetadataName()));

            // This array is both stored and signed below, so the metadata entry and its signature
            // match byte for byte.
            byte[] specialMetadata = objectMapper.writeValueAsBytes(
                    productMetadata.toSerializableProduct(null));

            // Entries must be written in sequence: each putNextEntry starts a new entry and
            // closeEntry ends it before the next one starts.
            zipOutput.write(specialMetadata);
            zipOutput.closeEntry();

            // create metadata special signature file
            zipOutput.putNextEntry(
                    new ZipEntry(productMetadata.getMetadataName().concat(
                            getSignatureService().getSignatureFileSuffix())));

            // Signing uses the array already in memory, so it does not matter that the metadata
            // entry is closed before the signature entry is opened.
            byte[] specialMetadataSignature
                    = getSignatureService().signContent(specialMetadata);

            zipOutput.write(specialMetadataSignature);
            zipOutput.closeEntry();

            // create annexes folder
            zipOutput.putNextEntry(new ZipEntry(
                    String.format("%s/",
                            productMetadata.getAnnexesContainerName())));
            // A name ending in a slash is how a zip marks a folder; writing it with no data gives
            // the archive an empty annexes folder for annexes added later by saveAnnexInArchive.
            zipOutput.closeEntry();
            // create artifacts folder
            zipOutput.putNextEntry(new ZipEntry(
                    String.format("%s/",
                            productMetadata.getArtifactsContainerName())));
            // The artifacts folder is written as its own entry before any file inside it, so the
            // folder exists even for tools that list only explicit entries.
            zipOutput.closeEntry();
            // create product binary artifact
            zipOutput.putNextEntry(new ZipEntry(
                    String.format("%s/%s",
                            productMetadata.getArtifactsContainerName(),
                            productMetadata.getProductBinArtifact()
                                    .getName())));
            // The binary goes under the artifacts folder with the name of the metadata's product
            // binary artifact, the same path that getArtifactContentFromArchive and
            // updateProductInArchive look up.
            zipOutput.write(productContent);
            zipOutput.closeEntry();
            // create signature of the product binary artifact
            zipOutput.putNextEntry(new ZipEntry(
                    String.format("%s/%s%s",
                            productMetadata.getArtifactsContainerName(),
                            productMetadata.getProductBinArtifact()
                                    .getName(),
                            getSignatureService().getSignatureFileSuffix())));

            // The product bytes are signed once and stored next to the binary; the binary and this
            // signature together are what the read methods verify.
            byte[] productSignature
                    = getSignatureService().signContent(productContent);

            zipOutput.write(productSignature);
            zipOutput.closeEntry();

            // finish writes the zip central directory without which the file is not a readable
            // zip; the explicit close and the automatic close at the end of the try overlap, and a
            // second close of a ZipOutputStream does nothing.
            zipOutput.finish();
            zipOutput.flush();
            zipOutput.close();
        }
        catch (Exception e)
        {
            // The same message is logged and carried by the ServiceFailure, which keeps the cause;
            // a partly written archive file is not removed here.
            getLogger().log(
                    Level.SEVERE,
                    String.format("%s#createProductArchive: error when creating "
                            + "product archive for product:%s",
                            this.getClass().getSimpleName(),
                            productMetadata.getName()),
                    e);

            throw new ServiceFailure(
                    String.format("%s#createProductArchive: error when creating "
                            + "product archive for product:%s",
                            this.getClass().getSimpleName(),
                            productMetadata.getName()),
                    e);
        }
    }

    /**
     * Builds the same layout as createProductArchive entirely in memory and returns it paired with
     * the unchanged metadata, touching no disk. The metadata goes through the two-argument
     * toSerializableProduct with a null annex list and false, so the JSON inside can differ from
     * what createProductArchive stores, and the product bytes come from the ArtifactContent
     * instead of a raw array.
     */
    public final Pair<ProductMetadata, byte[]> createProductArchiveForPublish(
            ProductMetadata productMetadata,
            ArtifactContent productContent) throws ServiceFailure
    {
        // The empty placeholder is replaced once the zip is complete, and every failure path
        // throws, so a returned pair always carries the finished archive bytes.
        Pair<ProductMetadata, byte[]> publishArchive = Pair.of(productMetadata,
                new byte[0]);

        // The zip stream wraps a buffer that wraps the byte array, so bytes reach the array only
        // as the buffer fills or is flushed; both streams are closed by try-with-resources.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             ZipOutputStream zipOutput = new ZipOutputStream(
                new BufferedOutputStream(outputStream)))
        {
            // by default don't compress
            zipOutput.setLevel(Deflater.NO_COMPRESSION);

            // create metadata file
            zipOutput.putNextEntry(new ZipEntry(productMetadata
                    .getMetadataName()));

            // The signature written next to this entry is computed from this same array, so the
            // published metadata verifies with the service's signer.
            byte[] specialMetadata = objectMapper.writeValueAsBytes(
                    productMetadata.toSerializableProduct(null, false));

            zipOutput.write(specialMetadata);
            zipOutput.closeEntry();

            // create metadata special signature file
            zipOutput.putNextEntry(new ZipEntry(
                    productMetadata.getMetadataName().concat(
                            getSignatureService().getSignatureFileSuffix())));

            byte[] specialMetadataSignature
                    = getSignatureService().signContent(specialMetadata);
            zipOutput.write(specialMetadataSignature);
            zipOutput.closeEntry();

            // create annexes folder
            zipOutput.putNextEntry(new ZipEntry(
                    String.format("%s/",
                            productMetadata.getAnnexesContainerName())));
            zipOutput.closeEntry();
            // create artifacts folder
            zipOutput.putNextEntry(new ZipEntry(
                    String.format("%s/",
                            productMetadata.getArtifactsContainerName())));
            zipOutput.closeEntry();
            // create product binary artifact
            zipOutput.putNextEntry(new ZipEntry(
                    String.format("%s/%s",
                            productMetadata.getArtifactsContainerName(),
                            productMetadata.getProductBinArtifact()
                                    .getName())));
            // getContent() is called again for the signature below, so both calls must yield the
            // same bytes for the stored signature to match the stored binary.
            zipOutput.write(productContent.getContent());
            zipOutput.closeEntry();
            // create signature of the product binary artifact
            zipOutput.putNextEntry(new ZipEntry(
                    String.format("%s/%s%s",
                            productMetadata.getArtifactsContainerName(),
                            productMetadata.getProductBinArtifact()
                                    .getName(),
                            getSignatureService().getSignatureFileSuffix())));

            byte[] productSignature
                    = getSignatureService().signContent(productContent.getContent());
            zipOutput.write(productSignature);
            zipOutput.closeEntry();

            // Finishing and closing first pushes the central directory through the buffer into
            // outputStream; reading the array before that would give a truncated zip.
            zipOutput.finish();
            zipOutput.flush();
            zipOutput.close();
            outputStream.flush();
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
            // everything written after the zip stream above closed it.
            publishArchive = Pair.of(productMetadata,
                    outputStream.toByteArray());
        }
        catch (Exception e)
        {
            getLogger().log(
                    Level.SEVERE,
                    String.format("%s#createProductArchiveForPublish: error when creating "
                            + "product archive for publishing for product:%s",
                            this.getClass().getSimpleName(),
                            productMetadata.getName()),
                    e);

            throw new ServiceFailure(
                    String.format("%s#createProductArchiveForPublish: error when "
                            + "creating product archive for publishing for product:%s",
                            this.getClass().getSimpleName(),
                            productMetadata.getName()),
                    e);
        }

        return publishArchive;
    }

    /**
     * Produces a full archive, including every extra artifact and every annex with their
     * signatures, and returns its bytes. The zip is built in a temporary file under
     * archiveLocation on the default file system, and that file is deleted in the finally block
     * whether or not building succeeded. The metadata is serialized with the Annex descriptions
     * taken from the annexes list, so it names exactly the annexes written below; empty artifact
     * and annex lists yield the base layout of createProductArchive.
     */
    public final byte[] createProductArchiveForExport(
            ProductMetadata productMetadata,
            byte[] productContent,
            List<ArtifactContent> artifacts,
            List<AnnexContent> annexes,
            String archiveLocation) throws ServiceFailure
    {
        // Temp name = archiveLocation + default separator + user id text + product name, with
        // nothing between the last two; a location /tmp, user id 42 and product p1 on Unix give
        // /tmp/42p1. Two exports of the same product by the same user use the same file name.
        String tempArchiveName = String.format("%s%s%s", archiveLocation,
                FileSystems.getDefault().getSeparator(),
                productMetadata.getUser()
                        .getId().toString()
                        .concat(productMetadata.getName()));

        // FileOutputStream creates the file or overwrites it from the start; the zip stream sits
        // on a buffer over it, and both are closed again by try-with-resources after the explicit
        // closes below.
        try (FileOutputStream archiveOutputStream
                = new FileOutputStream(tempArchiveName);
             ZipOutputStream zipOutput =
                new ZipOutputStream(new BufferedOutputStream(archiveOutputStream)))
        {
            // by default don't compress
            zipOutput
                    .setLevel(Deflater.NO_COMPRESSION);

            // Collects the descriptor of each annex so the metadata lists them in the same order
            // the annex entries are written later.
            List<Annex> annexesMetadata = new ArrayList<>();

            for (AnnexContent annexContent : annexes)
            {
                annexesMetadata.add(annexContent.getAnnexMetadata());
            }

            // create metadata file
            zipOutput.putNextEntry(
                    new ZipEntry(productMetadata.getMetadataName()));

            // Serializing with the annex list here, unlike the null list of createProductArchive,
            // is what makes an exported archive describe its annexes in its own metadata.
            byte[] specialMetadata = objectMapper.writeValueAsBytes(
                    productMetadata.toSerializableProduct(annexesMetadata));

            zipOutput.write(specialMetadata);
            zipOutput.closeEntry();

            // create metadata special signature file
            zipOutput.putNextEntry(new ZipEntry(
                    productMetadata.getMetadataName().concat(
                            getSignatureService().getSignatureFileSuffix())));

            // The signature covers the metadata bytes exactly as written, annex list included.
            byte[] specialMetadataSignature
                    = getSignatureService().signContent(specialMetadata);
            zipOutput.write(specialMetadataSignature);
            zipOutput.closeEntry();

            // create annexes folder
            zipOutput.putNextEntry(new ZipEntry(
                    String.format("%s/",
                            productMetadata.getAnnexesContainerName())));
            zipOutput.closeEntry();
            // create artifacts folder
            zipOutput.putNextEntry(new ZipEntry(
                    String.format("%s/",
                            productMetadata.getArtifactsContainerName())));
            zipOutput.closeEntry();
            // create product binary artifact

            zipOutput.putNextEntry(new ZipEntry(
                    String.format("%s/%s",
                            productMetadata.getArtifactsContainerName(),
                            productMetadata.getProductBinArtifact()
                                    .getName())));
            // The main binary is written before the extra artifacts, so its entry name is taken
            // first in the artifacts folder.
            zipOutput.write(productContent);
            zipOutput.closeEntry();
            // create signature of the product binary artifact
            zipOutput.putNextEntry(new ZipEntry(
                    String.format("%s/%s%s",
                            productMetadata.getArtifactsContainerName(),
                            productMetadata.getProductBinArtifact()
                                    .getName(),
                            getSignatureService().getSignatureFileSuffix())));

            // Signed from the same array that was just written, so the pair verifies with
            // getArtifactContentFromArchive.
            byte[] productSignature
                    = getSignatureService().signContent(productContent);
            zipOutput.write(productSignature);
            zipOutput.closeEntry();
            // create other artifacts and their signatures (if any)

            for (ArtifactContent artifact : artifacts)
            {
                // Each extra artifact is written under the artifacts folder, followed at once by
                // its signature entry. Two artifacts with the same name, or one named like the
                // product binary, give a duplicate entry name, which ZipOutputStream rejects with
                // a ZipException that ends in ServiceFailure.
                zipOutput.putNextEntry(new ZipEntry(String.format("%s/%s",
                        productMetadata.getArtifactsContainerName(),
                        artifact.getArtifactMetadata().getName())));
                zipOutput.write(artifact.getContent());
                zipOutput.closeEntry();
                zipOutput.putNextEntry(new ZipEntry(String.format("%s/%s%s",
                        productMetadata.getArtifactsContainerName(),
                        artifact.getArtifactMetadata().getName(),
                        getSignatureService().getSignatureFileSuffix())));
                // getContent() is read twice per artifact, once for the entry and once here, so it
                // must return the same bytes both times for the pair to verify.
                byte[] artifactSignature
                        = getSignatureService().signContent(artifact.getContent());
                zipOutput.write(artifactSignature);
                zipOutput.closeEntry();
            }

            // create the annexes and their signatures (if any)
            for (AnnexContent annex : annexes)
            {
                // Annexes go into the annexes folder with their signature right after each one;
                // the same duplicate-name rule as for artifacts applies within this folder.
                zipOutput.putNextEntry(new ZipEntry(String.format("%s/%s",
                        productMetadata.getAnnexesContainerName(),
                        annex.getAnnexMetadata().getName())));
                zipOutput.write(annex.getContent());
                zipOutput.closeEntry();
                zipOutput.putNextEntry(new ZipEntry(String.format("%s/%s%s",
                        productMetadata.getAnnexesContainerName(),
                        annex.getAnnexMetadata().getName(),
                        getSignatureService().getSignatureFileSuffix())));

                byte[] annexSignature
                        = getSignatureService().signContent(annex.getContent());
                zipOutput.write(annexSignature);
                zipOutput.closeEntry();
            }

            // The zip must be finished and both streams closed before the file is read back, or
            // the read would miss the bytes still held in the buffer, central directory included.
            zipOutput.finish();
            zipOutput.flush();
            zipOutput.close();
            archiveOutputStream.flush();
            archiveOutputStream.close();
            // The return value is computed before finally runs, so the temporary file is deleted
            // only after its bytes are in memory.
            return Files.readAllBytes(Paths.get(tempArchiveName));
        }
        catch (Exception e)
        {
            getLogger().log(
                    Level.SEVERE,
                    String.format("%s#createProductArchiveForExport: error when creating "
                            + "product archive for export for product:%s",
                            this.getClass().getSimpleName(),
                            productMetadata.getName()),
                    e);

            throw new ServiceFailure(
                    String.format("%s#createProductArchiveForExport: error when "
                            + "creating product archive for export for product:%s",
                            this.getClass().getSimpleName(),
                            productMetadata.getName()),
                    e);
        }
        finally
        {
            // Runs on success and failure alike; a failed delete is only logged at WARNING, so it
            // neither replaces a ServiceFailure thrown by the catch block nor turns a successful
            // export into a failure.
            try
            {
                Path tempArchive = Paths.get(tempArchiveName);
                Files.deleteIfExists(tempArchive);
            }
            catch (Exception e)
            {
                getLogger().log(
                        Level.WARNING,
                        String.format("%s#createProductArchiveForExport: error when "
                                + "deleting the archive:%s",
                                this.getClass().getSimpleName(),
                                tempArchiveName),
                        e);
            }
        }
    }

    /**
     * Copies every entry of the zip at archiveLocation on srcArchiveSystem into destLocation on
     * destArchiveSystem, keeping the folder structure. Existing files are overwritten and existing
     * folders are kept together with their other contents, so unpacking into a filled folder
     * merges the two. The zip is walked from its root, so each folder is visited and created
     * before its children; the zip root maps to destLocation itself, which is created if missing,
     * provided its parent exists.
     */
    public void unpackArchive(String archiveLocation,
                              FileSystem srcArchiveSystem,
                              FileSystem destArchiveSystem,
                              String destLocation) throws ServiceFailure
    {
        // Casting null to ClassLoader selects the newFileSystem(Path, ClassLoader) overload; no
        // create option is passed, so the zip must already exist. The result goes through
        // applyFileSystemWorkaround and is closed when the try ends.
        try (FileSystem zipFileSystem = applyFileSystemWorkaround(
                FileSystems.newFileSystem(
                        srcArchiveSystem.getPath(archiveLocation), (ClassLoader) null)))
        {
            // Paths inside a zip file system are absolute, so the walk starts at the single root.
            Path sourceArchive = zipFileSystem.getPath("/");
            Files.walk(sourceArchive).forEach((sourcePath) ->
            {
                // Zip paths carry a leading slash, such as /art/app.bin, and joining them to
                // destLocation places each entry at the same relative position under it, such as
                // destLocation/art/app.bin.
                Path target = destArchiveSystem.getPath(destLocation,
                        sourcePath.toString());

                try
                {
                    // a folder that is there already keeps its files
                    if (!Files.isDirectory(sourcePath) || !Files.isDirectory(target))
                    {
                        // Copying a folder creates only an empty folder, and with REPLACE_EXISTING
                        // it would fail on a non-empty existing one, hence the skip above; files
                        // are copied with their bytes and replace any file already at the target.
                        Files.copy(sourcePath, target,
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                catch (IOException e)
                {
                    getLogger().log(Level.SEVERE,
                            String.format("%s#unpackArchive: error when unpacking "
                                    + "archive:%s",
                                    this.getClass().getSimpleName(),
                                    archiveLocation),
                            e);
                    // A checked IOException cannot leave the lambda, so it is wrapped; forEach
                    // stops there, the outer catch turns it into ServiceFailure, and entries
                    // copied before the failure stay at the destination.
                    throw new UncheckedIOException(e);
                }
            });
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE,
                    String.format("%s#unpackArchive: error when unpacking "
                            + "archive:%s",
                            this.getClass().getSimpleName(),
                            archiveLocation),
                    e);

            throw new ServiceFailure(String.format("%s#unpackArchive: error "
                    + "when unpacking archive:%s",
                    this.getClass().getSimpleName(), archiveLocation), e);
        }
    }

    /**
     * Walks the folder at archiveLocation and returns an in-memory zip of it. Each file becomes an
     * entry named by its path relative to that folder, and only folders with no children get their
     * own entry, since a non-empty folder is implied by the names of the files inside it. The root
     * folder gets no entry of its own when it has contents, and each file is read whole into
     * memory before being written.
     */
    public byte[] packArchive(final String archiveLocation,
                              final FileSystem archiveSystem)
            throws ServiceFailure
    {
        byte[] archive = new byte[0];
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             ZipOutputStream zipOutput = new ZipOutputStream(
                new BufferedOutputStream(outputStream)))
        {
            // by default don't compress
            zipOutput.setLevel(Deflater.NO_COMPRESSION);
            Path unpackedArchive = archiveSystem.getPath(archiveLocation);
            // Files.walk visits the root first and then descends, so entries appear in walk order;
            // that order does not change what the resulting zip contains.
            Files.walk(unpackedArchive)
                    .forEach((sourcePath) ->
                    {
                        try
                        {
                            if (Files.isDirectory(sourcePath))
                            {
                                // Files.list holds a directory handle and is closed by
                                // try-with-resources; findFirst reads at most one child to learn
                                // whether the folder is empty.
                                try (Stream<Path> sources
                                        = Files.list(sourcePath))
                                {
                                    boolean hasFirstElement = sources
                                            .findFirst().isPresent();

                                    if (!hasFirstElement)
                                    {
                                        // The relative name drops the root path and the one
                                        // separator after it, then appends the slash that marks a
                                        // folder in a zip; root /data/p1 and folder /data/p1/ann
                                        // give ann/.
                                        String zipEntryName
                                                = sourcePath.toString().substring(
                                                        unpackedArchive.toString().length() + 1).concat("/");
                                        zipOutput.putNextEntry(new ZipEntry(
                                                zipEntryName));
                                        zipOutput.closeEntry();
                                    }
                                }
                            }
                            else
                            {
                                // Same relative naming without a trailing slash;
                                // /data/p1/art/app.bin under root /data/p1 becomes art/app.bin.
                                String zipEntryName
                                        = sourcePath.toString().substring(
                                                unpackedArchive.toString().length() + 1);
                                zipOutput.putNextEntry(
                                        new ZipEntry(zipEntryName));
                                zipOutput.write(Files.readAllBytes(sourcePath));
                                zipOutput.closeEntry();
                            }
                        }
                        catch (IOException e)
                        {
                            getLogger().log(Level.SEVERE,
                                    String.format("%s#packArchive: error when packing "
                                            + "archive:%s",
                                            this.getClass().getSimpleName(),
                                            archiveLocation),
                                    e);
                            // Wrapping lets the failure leave the lambda; the outer catch logs it
                            // again and converts it to ServiceFailure, and no partial archive is
                            // returned.
                            throw new UncheckedIOException(e);
                        }
                    });

            zipOutput.finish();
            zipOutput.flush();
            zipOutput.close();
            // The array is taken only after finish and close have pushed the central directory
            // through the buffer.
            archive = outputStream.toByteArray();
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE,
                    String.format("%s#packArchive: error when packing archive:%s",
                            this.getClass().getSimpleName(),
                            archiveLocation),
                    e);

            throw new ServiceFailure(String.format("%s#packArchive: error when "
                    + "packing archive:%s", this.getClass().getSimpleName(),
                    archiveLocation), e);
        }
        return archive;
    }

    /**
     * Replaces the product binary, its signature, the metadata JSON rebuilt with the given annex
     * list, and the metadata signature. When isProductArchived is true this happens inside the zip
     * named after the product under archiveLocation, otherwise inside the folder of that name.
     * Every write uses WRITE with TRUNCATE_EXISTING and no CREATE, so all four files must already
     * exist, as they do after createProductArchive or unpackArchive, and a missing one ends in
     * ServiceFailure.
     */
    public final void updateProductInArchive(
            ProductMetadata productMetadata,
            byte[] productContent, List<Annex> annexes,
            String archiveLocation, FileSystem archiveSystem,
            boolean isProductArchived) throws ServiceFailure
    {
        if (isProductArchived)
        {
            // product is archived in a zip archive
            try (FileSystem zipFileSystem = applyFileSystemWorkaround(
                    FileSystems.newFileSystem(
                            archiveSystem.getPath(archiveLocation,
                                    productMetadata.getName()), (ClassLoader) null)))
            {
                // Serialized once, so the same array is written and then signed and the two stay a
                // matching pair.
                byte[] metadataAsBytes = objectMapper.writeValueAsBytes(
                        productMetadata.toSerializableProduct(annexes));
                // Zip file system paths start at the archive root, hence the leading slash;
                // changes made through a zip file system are written back to the zip file when it
                // is closed at the end of the try.
                Files.write(zipFileSystem.getPath(String.format("/%s/%s",
                        productMetadata.getArtifactsContainerName(),
                        productMetadata.getProductBinArtifact().getName())),
                        productContent,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);
                // The signature is recomputed from productContent, so the binary and its signature
                // are replaced together with consistent bytes.
                Files.write(zipFileSystem.getPath(String.format("/%s/%s",
                        productMetadata.getArtifactsContainerName(),
                        productMetadata.getProductBinArtifact().getName().concat(
                                getSignatureService().getSignatureFileSuffix()))),
                        getSignatureService().signContent(productContent),
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);
                // The metadata is written after the binary, and its signature last, all from the
                // array built above.
                Files.write(zipFileSystem.getPath(String.format("/%s",
                        productMetadata.getMetadataName())),
                        metadataAsBytes,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);
                Files.write(zipFileSystem.getPath(String.format("/%s",
                        productMetadata.getMetadataName()
                                .concat(getSignatureService()
                                        .getSignatureFileSuffix()))),
                        getSignatureService().signContent(metadataAsBytes),
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);
            }
            catch (Exception e)
            {
                getLogger().log(Level.SEVERE,
                        String.format("%s#updateProductInArchive: error when "
                                + "updating product in archive:%s",
                                this.getClass().getSimpleName(),
                                productMetadata.getName()),
                        e);

                throw new ServiceFailure(
                        String.format("%s#updateProductInArchive: error when "
                                + "updating product in archive:%s",
                                this.getClass().getSimpleName(),
                                productMetadata.getName()),
                        e);
            }
        }
        else
        {
            // product data is stored as files grouped in a folder
            try
            {
                // The folder form resolves paths against archiveLocation/productName and joins
                // container and file name with archiveSystem's separator, giving the same layout
                // as the zip form.
                Path unpackedArchive = archiveSystem.getPath(archiveLocation,
                        productMetadata.getName());
                byte[] metadataAsBytes = objectMapper.writeValueAsBytes(
                        productMetadata.toSerializableProduct(annexes));
                Files.write(unpackedArchive.resolve(
                        productMetadata.getArtifactsContainerName().concat(
                                archiveSystem.getSeparator()).concat(productMetadata.getProductBinArtifact()
                                        .getName())),
                        productContent,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);
                // The signature path is the binary path with the signer's suffix appended,
                // matching the name createProductArchive gives it.
                Files.write(unpackedArchive.resolve(
                        productMetadata.getArtifactsContainerName().concat(
                                archiveSystem.getSeparator()).concat(productMetadata.getProductBinArtifact()
                                        .getName())
                                .concat(getSignatureService().getSignatureFileSuffix())),
                        getSignatureService().signContent(productContent),
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);
                Files.write(unpackedArchive.resolve(
                        productMetadata.getMetadataName()),
                        metadataAsBytes,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);
                Files.write(unpackedArchive.resolve(productMetadata
                        .getMetadataName()
                        .concat(getSignatureService().getSignatureFileSuffix())),
                        getSignatureService().signContent(metadataAsBytes),
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);
            }
            catch (Exception e)
            {
                getLogger().log(Level.SEVERE,
                        String.format("%s#updateProductInArchive: error when "
                                + "updating product in archive:%s",
                                this.getClass().getSimpleName(),
                                productMetadata.getName()),
                        e);

                throw new ServiceFailure(
                        String.format("%s#updateProductInArchive: error when "
                                + "updating product in archive:%s",
                                this.getClass().getSimpleName(),
                                productMetadata.getName()),
                        e);
            }
        }
    }

    /**
     * Rewrites only the metadata JSON, built with the given annex list, and its signature inside
     * the product's zip at archiveLocation/productName; artifacts and annexes are left untouched.
     * Both entries must already exist, since TRUNCATE_EXISTING is used without CREATE.
     */
    public final void updateProductMetadataInArchive(
            ProductMetadata productMetadata,
            List<Annex> annexes,
            String archiveLocation,
            FileSystem productArchiveSystem) throws ServiceFailure
    {
        try (FileSystem zipFileSystem = applyFileSystemWorkaround(
                FileSystems.newFileSystem(productArchiveSystem.getPath(
                        archiveLocation, productMetadata.getName()), (ClassLoader) null)))
        {
            // The same array feeds both writes, so the stored metadata and its new signature
            // match.
            byte[] metadataAsBytes = objectMapper.writeValueAsBytes(
                    productMetadata.toSerializableProduct(annexes));
            Files.write(zipFileSystem.getPath(String.format("/%s",
                    productMetadata.getMetadataName())),
                    metadataAsBytes,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            Files.write(zipFileSystem.getPath(String.format("/%s",
                    productMetadata.getMetadataName().concat(
                            getSignatureService().getSignatureFileSuffix()))),
                    getSignatureService().signContent(metadataAsBytes),
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE,
                    String.format("%s#updateProductMetatadaInArchive: error "
                            + "when updating product metadata in archive:%s",
                            this.getClass().getSimpleName(),
                            productMetadata.getName()),
                    e);

            throw new ServiceFailure(
                    String.format("%s#updateProductMetatadaInArchive: error "
                            + "when updating product metadata in archive:%s",
                            this.getClass().getSimpleName(),
                            productMetadata.getName()),
                    e);
        }
    }

    /**
     * Reads one artifact and its signature from the folder at archiveLocation and returns the
     * artifact only if the signer accepts the pair. A null or empty artifactName returns an empty
     * array without touching the file system. Unlike the annex readers, archiveLocation here is
     * the product folder itself, and the container name is passed in rather than taken from
     * metadata.
     */
    public final byte[] getArtifactContentFromUnpackedArchive(
            String archiveLocation,
            String artifactContainerName, String artifactName,
            FileSystem archiveSystem) throws ServiceFailure
    {
        byte[] artifactContent = new byte[0];
        try
        {
            Path unpackedArchiveLocation = archiveSystem.getPath(
                    archiveLocation);

            // The name check guards both reads, so an empty name never leads to resolving the bare
            // container folder.
            if ((artifactName != null) && (!artifactName.isEmpty()))
            {
                artifactContent = Files.readAllBytes(
                        unpackedArchiveLocation.resolve(String.format("%s%s%s",
                                artifactContainerName,
                                archiveSystem.getSeparator(), artifactName)));

                // The signature lives beside the artifact under the same name plus the signer's
                // suffix; a missing signature file fails the read with ServiceFailure even when
                // the artifact exists.
                byte[] artifactSignature = Files.readAllBytes(
                        unpackedArchiveLocation.resolve(String.format("%s%s%s",
                                artifactContainerName,
                                archiveSystem.getSeparator(), artifactName
                                .concat(getSignatureService()
                                        .getSignatureFileSuffix()))));

                // A failed check throws SigningException inside the try, so callers receive it as
                // the cause of a ServiceFailure, never as a SigningException.
                if (!getSignatureService().verifyContentSignature(
                        artifactContent, artifactSignature))
                {
                    getLogger().log(
                            Level.SEVERE,
                            String.format("%s#getArtifactContentFromUnpackedArchive: invalid artifact "
                                    + "content signature for: %s",
                                    this.getClass().getSimpleName(),
                                    artifactName));

                    throw new SigningException(String.format("%s#getArtifactContentFromUnpackedArchive: "
                            + "invalid artifact content signature for: %s",
                            this.getClass().getSimpleName(), artifactName));
                }
            }
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, String.format("%s#getArtifactContentFromUnpackedArchive: error when "
                    + "reading artifact content from unpacked archive:%s",
                    this.getClass().getSimpleName(), artifactName), e);

            throw new ServiceFailure(
                    String.format("%s#getArtifactContentFromUnpackedArchive: error "
                            + "when reading artifact content from unpacked archive:%s",
                            this.getClass().getSimpleName(), artifactName), e);
        }
        return artifactContent;
    }

    /**
     * Zip form of the artifact read: archiveLocation is the full path of the zip file, and entries
     * are looked up as /container/name and /container/name plus the signer's suffix. A null or
     * empty artifactName still opens the zip but returns an empty array.
     */
    public final byte[] getArtifactContentFromArchive(String archiveLocation,
                                                      String artifactContainerName,
                                                      String artifactName,
                                                      FileSystem archiveSystem)
            throws ServiceFailure
    {
        byte[] artifactsContent = new byte[0];
        // Opening the zip happens before the name check, so a missing archive fails with
        // ServiceFailure even when no artifact is requested.
        try (FileSystem zipFileSystem = applyFileSystemWorkaround(
                FileSystems.newFileSystem(
                        archiveSystem.getPath(archiveLocation), (ClassLoader) null)))
        {
            if ((artifactName != null) && (!artifactName.isEmpty()))
            {
                artifactsContent
                        = Files.readAllBytes(zipFileSystem.getPath(String
                                .format("/%s/%s",
                                        artifactContainerName,
                                        artifactName)));

                byte[] artifactSignature
                        = Files.readAllBytes(zipFileSystem.getPath(String.format(
                                "/%s/%s",
                                artifactContainerName, artifactName
                                .concat(getSignatureService()
                                        .getSignatureFileSuffix()))));

                // The content is returned only when verification passes; otherwise
                // SigningException is wrapped into ServiceFailure by the catch below.
                if (!getSignatureService().verifyContentSignature(
                        artifactsContent, artifactSignature))
                {
                    getLogger().log(Level.SEVERE,
                            String.format("%s#getArtifactContentFromArchive: invalid "
                                    + "artifact content signature for: %s",
                                    this.getClass().getSimpleName(),
                                    artifactName));

                    throw new SigningException(String.format("%s#getArtifactContentFromArchive: "
                            + "invalid artifact content signature for: %s",
                            this.getClass().getSimpleName(), artifactName));
                }
            }
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE,
                    String.format("%s#getArtifactContentFromArchive: error when "
                            + "reading artifact content from archive:%s",
                            this.getClass().getSimpleName(),
                            artifactName),
                    e);

            throw new ServiceFailure(
                    String.format("%s#getArtifactContentFromArchive: error when "
                            + "reading artifact content from archive:%s",
                            this.getClass().getSimpleName(),
                            artifactName),
                    e);
        }
        return artifactsContent;
    }

    /**
     * Deletes the file, or an empty folder, at archiveLocation/archiveName and returns true if
     * something was removed and false if nothing was there. A non-empty folder cannot be removed
     * this way and ends in ServiceFailure; deleteArchiveStructure handles whole folder trees.
     */
    public final boolean deleteArchive(String archiveName,
                                       String archiveLocation,
                                       FileSystem archiveSystem)
            throws ServiceFailure
    {
        boolean archiveDeleted = false;
        try
        {
            Path archiveFullLocation
                    = archiveSystem.getPath(archiveLocation, archiveName);
            archiveDeleted = Files.deleteIfExists(archiveFullLocation);
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE,
                    String.format("%s#deleteArchive: error when deleting "
                            + "archive:%s",
                            this.getClass().getSimpleName(), archiveName), e);

            throw new ServiceFailure(
                    String.format("%s#deleteArchive: error when deleting "
                            + "archive:%s",
                            this.getClass().getSimpleName(),
                            archiveName), e);
        }
        return archiveDeleted;
    }

    /**
     * Removes archiveLocation and everything under it; a location that does not exist is a no-op.
     */
    public final void deleteArchiveStructure(String archiveLocation,
                                             FileSystem archiveSystem)
            throws ServiceFailure
    {
        try
        {
            Path structureLocation = archiveSystem.getPath(archiveLocation);

            if (Files.exists(structureLocation))
            {
                // Sorting the walked paths in reverse order puts each child before its parent,
                // such as p1/art/app.bin before p1/art before p1, so every folder is already empty
                // when its turn comes; the sort collects every path in memory first.
                Files.walk(archiveSystem.getPath(archiveLocation)).sorted(
                        Comparator
                                .reverseOrder())
                        .forEach((Path path) ->
                        {
                            try
                            {
                                Files.deleteIfExists(path);
                            }
                            catch (IOException e)
                            {
                                // A path that cannot be deleted is only logged and the loop
                                // continues, so the method can return normally with part of the
                                // tree left; the parents of such a path then fail as non-empty and
                                // are logged the same way.
                                getLogger().log(
                                        Level.SEVERE,
                                        String.format("#deleteArchiveStructure: "
                                                + "error deleting path:%s", path
                                                .toString()), e);
                            }
                        });
            }
        }
        catch (Exception e)
        {
            getLogger().log(
                    Level.SEVERE,
                    String.format("%s#deleteArchiveStructure: error when "
                            + "deleting archive structure:%s",
                            this.getClass().getSimpleName(),
                            archiveLocation),
                    e);

            throw new ServiceFailure(
                    String.format("%s#deleteArchiveStructure: error when "
                            + "deleting archive structure:%s",
                            this.getClass().getSimpleName(),
                            archiveLocation),
                    e);
        }
    }

    /**
     * Adds a new artifact to the product's zip at archiveLocation/productName: first it rewrites
     * the metadata, with the given annex list, and its signature, then it creates the artifact and
     * its signature under the artifacts folder. The metadata entries use TRUNCATE_EXISTING, so
     * they must exist, and the artifact entries use CREATE_NEW, so an artifact name already
     * present ends in ServiceFailure.
     */
    public final void saveArtifactInArchive(ProductMetadata productMetadata,
                                            String artifactName,
                                            byte[] artifactContent,
                                            List<Annex> annexes,
                                            String archiveLocation,
                                            FileSystem archiveSystem)
            throws ServiceFailure
    {
        try (FileSystem zipFileSystem = applyFileSystemWorkaround(
                FileSystems.newFileSystem(
                        archiveSystem.getPath(archiveLocation, productMetadata.getName()),
                        (ClassLoader) null)))
        {
            // The metadata passed in is expected to already describe the new artifact, since it is
            // serialized and signed as given.
            byte[] metadataAsBytes = objectMapper.writeValueAsBytes(
                    productMetadata.toSerializableProduct(annexes));
            Files.write(zipFileSystem.getPath(String.format("/%s",
                    productMetadata.getMetadataName())),
                    metadataAsBytes, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            Files.write(zipFileSystem.getPath(String
                    .format("/%s",
                            productMetadata.getMetadataName().concat(
                                    getSignatureService().getSignatureFileSuffix()))),
                    getSignatureService().signContent(metadataAsBytes),
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            // CREATE_NEW refuses to overwrite, so saving an artifact twice under one name fails
            // rather than replacing the earlier one.
            Files.write(zipFileSystem.getPath(String.format("/%s/%s",
                    productMetadata.getArtifactsContainerName(), artifactName)),
                    artifactContent, StandardOpenOption.WRITE,
                    StandardOpenOption.CREATE_NEW);
            Files.write(zipFileSystem.getPath(String.format("/%s/%s",
                    productMetadata.getArtifactsContainerName(), artifactName
                    .concat(getSignatureService()
                            .getSignatureFileSuffix()))),
                    getSignatureService().signContent(artifactContent),
                    StandardOpenOption.WRITE,
                    StandardOpenOption.CREATE_NEW);
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE,
                    String.format("%s#saveArtifactInArchive: error when saving "
                            + "artifact in archive:%s",
                            this.getClass().getSimpleName(),
                            productMetadata.getName()),
                    e);

            throw new ServiceFailure(
                    String.format("%s#saveArtifactInArchive: error when saving "
                            + "artifact in archive:%s",
                            this.getClass().getSimpleName(),
                            productMetadata.getName()),
                    e);
        }
    }

    /**
     * Folder form of saveArtifactInArchive: destLocation is the product folder itself, not its
     * parent, and paths are joined with destArchiveSystem's separator. The same rules hold: the
     * metadata files must exist, and the artifact files must not.
     */
    public final void saveArtifactInUnpackedArchive(
            ProductMetadata productMetadata,
            String artifactName,
            byte[] artifactContent,
            List<Annex> annexes,
            String destLocation, FileSystem destArchiveSystem)
            throws ServiceFailure
    {
        try
        {
            Path unpackedArchive = destArchiveSystem
                    .getPath(destLocation);

            byte[] metadataAsBytes = objectMapper.writeValueAsBytes(
                    productMetadata.toSerializableProduct(annexes));

            Files.write(unpackedArchive.resolve(
                    productMetadata.getMetadataName()),
                    metadataAsBytes, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);

            Files.write(unpackedArchive.resolve(
                    productMetadata.getMetadataName().concat(getSignatureService().getSignatureFileSuffix())),
                    getSignatureService().signContent(metadataAsBytes),
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);

            // The artifacts folder must already exist, since Files.write creates only the file and
            // not missing parent folders.
            Files.write(
                    unpackedArchive.resolve(String.format("%s%s%s",
                            productMetadata.getArtifactsContainerName(),
                            destArchiveSystem.getSeparator(), artifactName)),
                    artifactContent, StandardOpenOption.WRITE,
                    StandardOpenOption.CREATE_NEW);
            Files.write(unpackedArchive.resolve(String.format("%s%s%s",
                    productMetadata.getArtifactsContainerName(),
                    destArchiveSystem.getSeparator(), artifactName
                    .concat(getSignatureService().getSignatureFileSuffix()))),
                    getSignatureService().signContent(artifactContent),
                    StandardOpenOption.WRITE,
                    StandardOpenOption.CREATE_NEW);
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE,
                    String.format("%s#saveArtifactInArchive: error when saving "
                            + "artifact in archive:%s",
                            this.getClass().getSimpleName(),
                            artifactName),
                    e);

            throw new ServiceFailure(
                    String.format("%s#saveArtifactInArchive: error when saving "
                            + "artifact in archive:%s",
                            this.getClass().getSimpleName(),
                            artifactName),
                    e);
        }
    }

    /**
     * Finds the metadata entry and its signature in the zip at archiveLocation by pattern,
     * verifies the pair and parses the JSON into a SerializableProduct. It returns null when
     * either entry is missing and throws ServiceFailure when the archive cannot be opened,
     * verification fails or parsing fails.
     */
    public final SerializableProduct getProductMetadataFromArchive(
            String archiveLocation,
            String metadataName,
            String metadataSignatureName,
            FileSystem archiveSystem) throws ServiceFailure
    {
        SerializableProduct productMetadata = null;

        try (FileSystem zipFileSystem = applyFileSystemWorkaround(
                FileSystems.newFileSystem(
                        archiveSystem.getPath(archiveLocation), (ClassLoader) null)))
        {
            PathMatcher metadataMatcher
                    = zipFileSystem.getPathMatcher(metadataName);
            PathMatcher metadataSignatureMatcher
                    = zipFileSystem.getPathMatcher(metadataSignatureName);

            // Each walk visits the whole tree and findFirst keeps the first match, so when several
            // entries match, the one visited first is used; the two lookups run as separate walks.
            Optional<Path> metadataPath
                    = Files.walk(zipFileSystem.getPath("/"))
                            .filter(path -> metadataMatcher.matches(path))
                            .findFirst();

            Optional<Path> metadataSignaturePath
                    = Files.walk(zipFileSystem.getPath("/"))
                            .filter(path -> metadataSignatureMatcher.matches(path))
                            .findFirst();

            // Both entries must be present; with either one missing the method falls through and
            // returns null instead of failing.
            if (metadataPath.isPresent() && metadataSignaturePath.isPresent())
            {
                byte[] metadataAsBytes
                        = Files.readAllBytes(metadataPath.get());
                byte[] metadataSignature
                        = Files.readAllBytes(metadataSignaturePath.get());

                if (!getSignatureService().verifyContentSignature(
                        metadataAsBytes, metadataSignature))
                {
                    getLogger().log(Level.SEVERE,
                            String.format("%s#getProductMetadataFromArchive: invalid metadata "
                                    + "content signature for archive:%s",
                                    this.getClass().getSimpleName(),
                                    archiveLocation));

                    throw new SigningException(String.format("%s#getProductMetadataFromArchive: "
                            + "invalid metadata content signature for archive:%s",
                            this.getClass().getSimpleName(), archiveLocation));
                }
                // Parsing happens only after verification, so JSON that fails the signature check
                // is never turned into an object.
                productMetadata = objectMapper.readValue(metadataAsBytes,
                        SerializableProduct.class);
            }
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, String.format(
                    "%s#getProductMetadataFromArchive: "
                    + "error when extracting the content of the product metadata from archive:%s",
                    this.getClass().getSimpleName(), archiveLocation), e);

            throw new ServiceFailure(
                    String.format(
                            "%s#getProductMetadataFromArchive: error when extracting the content "
                            + "of the product metadata from archive:%s",
                            this.getClass().getSimpleName(), archiveLocation),
                    e);
        }
        return productMetadata;
    }

    /**
     * Extracts and verifies the product binary from a source that may be a zip. The result is the
     * verified binary when the source is a zip holding entries matching both name patterns and the
     * signature verifies; an empty array when it is a zip but either entry is missing or
     * verification fails; and the source unchanged when it is not detected as a zip or detection
     * or zip reading fails. Problems are logged as warnings rather than thrown.
     */
    public final byte[] getProductContent(byte[] source,
                                          String artifactContentName,
                                          String artifactContentSignatureName)
    {
        // content starts as the source, so every path that neither sets it to the verified binary
        // nor to an empty array returns the input as it came.
        byte[] content = source;
        byte[] productContent = null;
        byte[] productContentSignature = null;
        MimeDetector mimeDetector = new MimeDetector();

        try
        {
            // Detection reads from its own stream over source, so the zip reader below starts
            // again at byte zero; any detected type other than the zip MIME type leaves content as
            // the source.
            String fileMimeType
                    = mimeDetector.detectMimeType(
                            new ByteArrayInputStream(source), null);
            final String zipMimeType = MimeType.ZIP.getMimeType();

            if (zipMimeType.equals(fileMimeType))
            {
                // The two buffers start at 1024 bytes and grow as needed; all three streams are
                // closed by try-with-resources.
                try (ZipInputStream zipStream = new ZipInputStream(
                        new ByteArrayInputStream(source));
                     ByteArrayOutputStream contentStream
                        = new ByteArrayOutputStream(1024);
                     ByteArrayOutputStream signatureStream
                        = new ByteArrayOutputStream(1024))
                {
                    ZipEntry entry = null;

                    // Entry names are tested with String.matches, so both name arguments are
                    // regular expressions that must match the whole name, such as art/app\.bin; an
                    // entry that matches the content pattern is not tested against the signature
                    // pattern.
                    while ((entry = zipStream.getNextEntry()) != null)
                    {
                        // read returns -1 at the end of the current entry, which ends the inner
                        // loop before getNextEntry moves to the next one.
                        byte[] streamBuffer = new byte[2048];
                        if (entry.getName().matches(artifactContentName))
                        {
                            int totalData;
                            while ((totalData
                                    = zipStream.read(streamBuffer)) > 0)
                            {
                                contentStream.write(streamBuffer, 0, totalData);
                            }
                            // contentStream is never reset, so if several entries match the
                            // pattern their bytes are concatenated and productContent holds all of
                            // them; the same holds for the signature buffer.
                            productContent = contentStream.toByteArray();
                        }
                        else if (entry.getName().matches(
                                artifactContentSignatureName))
                        {
                            int totalData;
                            while ((totalData
                                    = zipStream.read(streamBuffer)) > 0)
                            {
                                signatureStream.write(streamBuffer, 0,
                                        totalData);
                            }
                            productContentSignature
                                    = signatureStream.toByteArray();
                        }
                    }

                    // The empty result is set before throwing because the catch below swallows the
                    // SigningException and the method then returns content, so a zip with a
                    // missing part yields an empty array, not the source.
                    if ((productContent == null)
                            || (productContentSignature == null))
                    {
                        content = new byte[0];
                        getLogger().log(
                                Level.SEVERE,
                                String.format("%s#getProductContent: the "
                                        + "source is an archive but product "
                                        + "content / signature is / are missing",
                                        this.getClass().getSimpleName()));

                        throw new SigningException(
                                String.format("%s#getProductContent: the source "
                                        + "is an archive but product content "
                                        + "/ signature is / are missing",
                                        this.getClass().getSimpleName()));
                    }

                    // The pair is checked only once both parts were found; on failure content is
                    // emptied for the same reason as above.
                    if (!getSignatureService().verifyContentSignature(
                            productContent, productContentSignature))
                    {
                        content = new byte[0];
                        getLogger().log(
                                Level.SEVERE,
                                String.format("%s#getProductContent: invalid "
                                        + "product content signature",
                                        this.getClass().getSimpleName()));

                        throw new SigningException(
                                String.format("%s#getProductContent: invalid product content signature",
                                        this.getClass().getSimpleName()));
                    }
                    else
                    {
                        content = productContent;
                    }
                }
                catch (Exception e)
                {
                    // Catches everything from the zip branch, including the SigningExceptions
                    // thrown above, logs a warning and falls through to the return, which gives
                    // the source unless an earlier step already set content to the binary or to
                    // empty.
                    getLogger().log(
                            Level.WARNING,
                            String.format("%s#getProductContent: provided source is "
                                    + "not an archive (or if it is it may be corrupted) - "
                                    + "returning the source",
                                    this.getClass().getSimpleName()),
                            e);
                }
            }
        }
        catch (Exception e)
        {
            // Reached when MIME detection itself throws; the source is then returned as given.
            getLogger().log(
                    Level.WARNING,
                    String.format("%s#getProductContent: failed to determine "
                            + "the type of the source",
                            this.getClass().getSimpleName()),
                    e);
        }

        return content;
    }

    /**
     * Renames location/archiveName to newArchiveName in the same folder through resolveSibling, so
     * /store/p1 becomes /store/p2. Files.move without options fails if the new name already
     * exists, which surfaces as ServiceFailure; a folder-form product is renamed the same way.
     */
    public final void renameArchive(String archiveName,
                                    String newArchiveName, String location,
                                    FileSystem archiveSystem)
            throws ServiceFailure
    {
        try
        {
            Path archiveFullName = archiveSystem.getPath(location,
                    archiveName);
            Files.move(archiveFullName, archiveFullName.resolveSibling(
                    newArchiveName));
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE,
                    String.format("%s#renameArchive: error when renaming "
                            + "archive:%s",
                            this.getClass().getSimpleName(), archiveName), e);

            throw new ServiceFailure(
                    String.format("%s#renameArchive: error when renaming "
                            + "archive:%s",
                            this.getClass().getSimpleName(),
                            archiveName), e);
        }
    }

    /**
     * Moves whatever sits at initialLocation, which is the full source path, to
     * newLocation/archiveName, so archiveName names only the destination. Without options the move
     * fails if the target already exists, and a non-empty folder that would have to be copied
     * between file stores cannot be moved this way.
     */
    public final void moveArchive(String archiveName,
                                  String initialLocation,
                                  String newLocation,
                                  FileSystem archiveSystem)
            throws ServiceFailure
    {
        try
        {
            Files.move(archiveSystem.getPath(initialLocation), archiveSystem
                    .getPath(newLocation, archiveName));
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE,
                    String.format("%s#moveArchive: error when moving "
                            + "archive:%s",
                            this.getClass().getSimpleName(), initialLocation), e);

            throw new ServiceFailure(
                    String.format("%s#renameArchive: error when moving "
                            + "archive:%s",
                            this.getClass().getSimpleName(),
                            initialLocation), e);
        }
    }

    /**
     * Writes a new annex and its signature into the annexes folder of archiveLocation/productName,
     * taking the product and its container name from the annex. CREATE_NEW makes an existing annex
     * name fail with ServiceFailure. The metadata is not rewritten here, so its annex list stays
     * as it was.
     */
    public final void saveAnnexInUnpackedArchive(Annex annex,
                                                 byte[] annexContent,
                                                 String archiveLocation,
                                                 FileSystem archiveSystem)
            throws ServiceFailure
    {
        try
        {
            Path unpackedArchive = archiveSystem.getPath(archiveLocation, annex
                    .getProduct().getName());
            // Files.write creates the file but not missing folders, so the annexes folder must
            // already exist in the product folder.
            Files.write(unpackedArchive.resolve(String.format("%s%s%s", annex
                    .getProduct().getAnnexesContainerName(), archiveSystem
                    .getSeparator(), annex.getName())),
                    annexContent, StandardOpenOption.WRITE,
                    StandardOpenOption.CREATE_NEW);
            // The signature is written after the annex; if this second write fails, the annex file
            // just created stays without a signature.
            Files.write(unpackedArchive.resolve(
                    String.format("%s%s%s",
                            annex.getProduct().getAnnexesContainerName(),
                            archiveSystem.getSeparator(),
                            annex.getName().concat(
                                    getSignatureService().getSignatureFileSuffix()))),
                    getSignatureService().signContent(annexContent),
                    StandardOpenOption.WRITE,
                    StandardOpenOption.CREATE_NEW);
        }
        catch (Exception e)
        {
            getLogger().log(
                    Level.SEVERE,
                    String.format("%s#saveAnnexInUnpackedArchive: error when "
                            + "saving annex in product archive:%s",
                            this.getClass().getSimpleName(),
                            annex.getProduct().getName()),
                    e);

            throw new ServiceFailure(
                    String.format("%s#saveAnnexInUnpackedArchive: error "
                            + "when saving annex in product archive:%s",
                            this.getClass().getSimpleName(),
                            annex.getProduct().getName()),
                    e);
        }
    }

    /**
     * Zip form of the annex write: the zip is found with Paths.get, that is on the default file
     * system, at archiveLocation/productName, and both entries are created with CREATE_NEW inside
     * /annexesContainer/. The metadata entry is left unchanged.
     */
    public final void saveAnnexInArchive(Annex annex, byte[] annexContent,
                                         String archiveLocation)
            throws ServiceFailure
    {
        try (FileSystem zipFileSystem = applyFileSystemWorkaround(
                FileSystems.newFileSystem(
                        Paths.get(archiveLocation, annex.getProduct().getName()),
                        (ClassLoader) null)))
        {
            Files.write(zipFileSystem.getPath(String.format("/%s/%s", annex
                    .getProduct().getAnnexesContainerName(), annex.getName())),
                    annexContent, StandardOpenOption.WRITE,
                    StandardOpenOption.CREATE_NEW);
            Files.write(zipFileSystem.getPath(String
                    .format("/%s/%s",
                            annex.getProduct().getAnnexesContainerName(),
                            annex.getName().concat(
                                    getSignatureService().getSignatureFileSuffix()))),
                    getSignatureService().signContent(annexContent),
                    StandardOpenOption.WRITE,
                    StandardOpenOption.CREATE_NEW);
        }
        catch (Exception e)
        {
            getLogger().log(
                    Level.SEVERE,
                    String.format("%s#saveAnnexInArchive: error when saving "
                            + "annex in product archive:%s",
                            this.getClass().getSimpleName(),
                            annex.getProduct().getName()),
                    e);

            throw new ServiceFailure(
                    String.format("%s#saveAnnexInArchive: error when saving "
                            + "annex in product archive:%s",
                            this.getClass().getSimpleName(),
                            annex.getProduct().getName()),
                    e);
        }

    }

    /**
     * Reads and verifies every listed annex from the folder archiveLocation/productName and
     * returns them keyed by Annex. It is all or nothing: the first missing file or bad signature
     * ends the loop with ServiceFailure and no map is returned. A null list returns an empty map
     * without touching the disk, and the container name comes from the product parameter, not from
     * each annex.
     */
    public final Map<Annex, byte[]> getAllAnnexesFromUnpackedArchive(
            List<Annex> productAnnexes, Product product, String archiveLocation,
            FileSystem productArchiveSystem) throws ServiceFailure
    {
        Map<Annex, byte[]> annexesContent = new HashMap<>();

        try
        {
            if (productAnnexes != null)
            {
                // The folder is resolved once and reused for every annex in the loop.
                Path unpackedArchive = productArchiveSystem
                        .getPath(archiveLocation, product.getName());

                for (Annex productAnnex : productAnnexes)
                {
                    byte[] annexContent
                            = Files.readAllBytes(unpackedArchive
                                    .resolve(String.format("%s%s%s", product
                                            .getAnnexesContainerName(),
                                            productArchiveSystem
                                                    .getSeparator(),
                                            productAnnex.getName())));
                    byte[] annexSignature
                            = Files.readAllBytes(
                                    unpackedArchive.resolve(String
                                            .format("%s%s%s",
                                                    product.getAnnexesContainerName(),
                                                    productArchiveSystem
                                                            .getSeparator(),
                                                    productAnnex.getName().concat(
                                                            getSignatureService().getSignatureFileSuffix()))));
                    // Only verified annexes are added; a single failure throws, so a returned map
                    // never mixes verified and unverified content.
                    if (getSignatureService().verifyContentSignature(
                            annexContent, annexSignature))
                    {
                        annexesContent.put(productAnnex, annexContent);
                    }
                    else
                    {
                        getLogger().log(
                                Level.SEVERE,
                                String.format("%s#getAllAnnexesFromUnpackedArchive: invalid signature for "
                                        + "annex:%s",
                                        this.getClass().getSimpleName(),
                                        productAnnex.getName()));

                        throw new SigningException(
                                String.format("%s#getAllAnnexesFromUnpackedArchive: invalid signature for annex:%s",
                                        this.getClass().getSimpleName(), productAnnex
                                        .getName()));
                    }
                }
            }
        }
        catch (Exception e)
        {
            annexesContent.clear();
            getLogger().log(
                    Level.SEVERE,
                    String.format("%s#getAllAnnexesFromUnpackedArchive: error "
                            + "when asking for all annexes for product:%s",
                            this.getClass().getSimpleName(),
                            product.getName()),
                    e);

            throw new ServiceFailure(
                    String.format("%s#getAllAnnexesFromUnpackedArchive: error "
                            + "when asking for all annexes for product:%s",
                            this.getClass().getSimpleName(),
                            product.getName()),
                    e);
        }
        return annexesContent;
    }

    /**
     * Zip form of the bulk annex read: the zip at archiveLocation/productName on the default file
     * system is opened once, and each listed annex is read from /annexesContainer/name together
     * with its signature.
     */
    public final Map<Annex, byte[]> getAllAnnexesFromArchive(
            List<Annex> productAnnexes, Product product,
            String archiveLocation) throws ServiceFailure
    {
        Map<Annex, byte[]> annexesContent = new HashMap<>();

        // The zip is opened even when productAnnexes is null, so a missing archive fails with
        // ServiceFailure although there is nothing to read.
        try (FileSystem zipFileSystem = applyFileSystemWorkaround(FileSystems
                .newFileSystem(
                        Paths.get(archiveLocation, product.getName()), (ClassLoader) null)))
        {

            if (productAnnexes != null)
            {
                for (Annex annex : productAnnexes)
                {
                    byte[] annexContent = Files
                            .readAllBytes(zipFileSystem.getPath(String.format(
                                    "/%s/%s",
                                    product.getAnnexesContainerName(),
                                    annex.getName())));
                    byte[] annexSignature
                            = Files
                                    .readAllBytes(zipFileSystem.getPath(String
                                            .format("/%s/%s",
                                                    product.getAnnexesContainerName(),
                                                    annex.getName().concat(
                                                            getSignatureService().getSignatureFileSuffix()))));

                    // Same all-or-nothing rule as the folder form: the first failed verification
                    // throws and aborts the whole read.
                    if (getSignatureService().verifyContentSignature(
                            annexContent, annexSignature))
                    {
                        annexesContent.put(annex, annexContent);
                    }
                    else
                    {
                        getLogger().log(
                                Level.SEVERE,
                                String.format("%s#getAllAnnexesFromArchive: invalid signature for annex:%s",
                                        this.getClass().getSimpleName(),
                                        annex.getName()));

                        throw new SigningException(
                                String.format("%s#getAllAnnexesFromArchive: invalid signature for annex:%s",
                                        this.getClass().getSimpleName(),
                                        annex.getName()));
                    }
                }
            }
        }
        catch (Exception e)
        {
            annexesContent.clear();
            getLogger().log(
                    Level.SEVERE,
                    String.format("%s#getAllAnnexesFromArchive: error when asking for "
                            + "all annexes for product:%s",
                            this.getClass().getSimpleName(),
                            product.getName()), e);

            throw new ServiceFailure(
                    String.format("%s#getAllAnnexesFromArchive: error when asking "
                            + "for all annexes for product:%s",
                            this.getClass().getSimpleName(),
                            product.getName()),
                    e);
        }
        return annexesContent;
    }

    /**
     * Reads one annex and its signature from archiveLocation/productName and returns the annex
     * bytes after verification. A bad signature throws ServiceFailure inside the try, which the
     * catch wraps in a second ServiceFailure, so the invalid-signature message sits one level down
     * in the cause chain.
     */
    public final byte[] getAnnexFromUnpackedArchive(Annex annex,
                                                    String archiveLocation,
                                                    FileSystem archiveSystem)
            throws ServiceFailure
    {
        byte[] annexContent = new byte[0];
        try
        {
            Path unpackedArchive = archiveSystem
                    .getPath(archiveLocation, annex.getProduct().getName());
            annexContent
                    = Files
                            .readAllBytes(unpackedArchive.resolve(
                                    String.format("%s%s%s", annex.getProduct()
                                            .getAnnexesContainerName(),
                                            archiveSystem.getSeparator(),
                                            annex.getName())));

            byte[] annexSignature
                    = Files
                            .readAllBytes(unpackedArchive.resolve(String
                                    .format("%s%s%s", annex.getProduct()
                                            .getAnnexesContainerName(),
                                            archiveSystem.getSeparator(),
                                            annex.getName().concat(
                                                    getSignatureService().getSignatureFileSuffix()))));

            // Verification runs only after both files were read, so a missing signature file fails
            // on the read before any check.
            if (!getSignatureService().verifyContentSignature(
                    annexContent, annexSignature))
            {
                getLogger().log(Level.SEVERE,
                        String.format("%s#getAnnexFromUnpackedArchive: invalid annex content signature for "
                                + "annex:%s",
                                this.getClass().getSimpleName(),
                                annex.getName()));

                throw new ServiceFailure(
                        String.format("%s#getAnnexFromUnpackedArchive: invalid annex content "
                                + "signature for annex:%s",
                                this.getClass().getSimpleName(),
                                annex.getName()));
            }
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE,
                    String.format("%s#getAnnexFromUnpackedArchive: error when reading "
                            + "annex content for annex:%s",
                            this.getClass().getSimpleName(),
                            annex.getName()),
                    e);

            throw new ServiceFailure(
                    String.format("%s#getAnnexFromUnpackedArchive: error when reading annex "
                            + "content for annex:%s",
                            this.getClass().getSimpleName(),
                            annex.getName()),
                    e);
        }
        return annexContent;
    }

    /**
     * Here archiveLocation is the full path of the zip, opened on the default file system, and the
     * annexes folder name comes from the annex's product; the product name is not appended as it
     * is in the other zip annex methods.
     */
    public final byte[] getAnnexFromArchive(Annex annex, String archiveLocation)
            throws ServiceFailure
    {
        byte[] annexContent = new byte[0];

        try (FileSystem zipFileSystem = applyFileSystemWorkaround(
                FileSystems.newFileSystem(Paths.get(archiveLocation), (ClassLoader) null)))
        {
            annexContent = Files.readAllBytes(
                    zipFileSystem.getPath(String.format("/%s/%s", annex
                            .getProduct().getAnnexesContainerName(),
                            annex.getName())));
            byte[] annexSignature
                    = Files.readAllBytes(zipFileSystem.getPath(String
                            .format("/%s/%s", annex.getProduct()
                                    .getAnnexesContainerName(),
                                    annex.getName().concat(
                                            getSignatureService().getSignatureFileSuffix()))));

            // Throwing ServiceFailure inside the try leads to the same double wrapping as the
            // folder form.
            if (!getSignatureService().verifyContentSignature(annexContent,
                    annexSignature))
            {
                getLogger().log(Level.SEVERE,
                        String.format("%s#getAnnexFromArchive: invalid annex content signature "
                                + "for annex:%s",
                                this.getClass().getSimpleName(),
                                annex.getName()));

                throw new ServiceFailure(
                        String.format("%s#getAnnexFromArchive: invalid annex content signature "
                                + "for annex:%s",
                                this.getClass().getSimpleName(),
                                annex.getName()));
            }
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE,
                    String.format("%s#getAnnexFromArchive: error when reading annex content "
                            + "for annex:%s",
                            this.getClass().getSimpleName(),
                            annex.getName()),
                    e);

            throw new ServiceFailure(
                    String.format("%s#getAnnexFromArchive: error when reading annex content "
                            + "for annex:%s",
                            this.getClass().getSimpleName(),
                            annex.getName()),
                    e);
        }
        return annexContent;
    }

    /**
     * Deletes the annex and then its signature from the product folder. The returned flag reflects
     * only the signature file, so true means the signature existed and was removed, whatever
     * happened to the annex file. A null annex returns false without touching the file system, and
     * absent files are not an error.
     */
    public final boolean deleteAnnexFromUnpackedArchive(Annex annex,
                                                        String archiveLocation,
                                                        FileSystem archiveSystem)
            throws ServiceFailure
    {
        boolean annexDeleted = false;

        if (annex != null)
        {
            try
            {
                Path unpackedArchive = archiveSystem.getPath(archiveLocation,
                        annex.getProduct().getName());
                // The result of this first delete is discarded; only the signature deletion below
                // sets the flag.
                Files.deleteIfExists(unpackedArchive.resolve(String
                        .format("%s%s%s", annex.getProduct()
                                .getAnnexesContainerName(), archiveSystem
                                .getSeparator(), annex.getName())));
                annexDeleted = Files.deleteIfExists(
                        unpackedArchive.resolve(String.format("%s%s%s", annex
                                .getProduct().getAnnexesContainerName(), archiveSystem
                                .getSeparator(), annex.getName()
                                .concat(getSignatureService().getSignatureFileSuffix()))));
            }
            catch (Exception e)
            {
                getLogger().log(
                        Level.SEVERE,
                        String.format("%s#deleteAnnexFromUnpackedArchive: error when "
                                + "deleting annexs:%s from product:%s",
                                this.getClass().getSimpleName(),
                                annex.getName(), annex.getProduct().getName()),
                        e);

                throw new ServiceFailure(
                        String.format("%s#deleteAnnexFromUnpackedArchive: "
                                + "error when deleting annex:%s from product:%s",
                                this.getClass().getSimpleName(),
                                annex.getName(), annex.getProduct().getName()),
                        e);
            }
        }

        return annexDeleted;
    }

    /**
     * Zip form of the annex delete: opens archiveLocation/productName on the default file system
     * and removes /annexesContainer/name and its signature entry, with the same null handling and
     * return rule as the folder form.
     */
    public final boolean deleteAnnexFromArchive(Annex annex,
                                                String archiveLocation)
            throws ServiceFailure
    {
        boolean annexDeleted = false;

        if (annex != null)
        {
            try (FileSystem zipFileSystem = applyFileSystemWorkaround(
                    FileSystems.newFileSystem(Paths.get(archiveLocation,
                            annex.getProduct().getName()), (ClassLoader) null)))
            {
                // Both deletions use deleteIfExists, so removing an annex that is only partly
                // present still removes what is there; the removal reaches the zip file when the
                // file system closes.
                Files.deleteIfExists(zipFileSystem.getPath(String.format(
                        "/%s/%s", annex.getProduct().getAnnexesContainerName(),
                        annex.getName())));
                annexDeleted
                        = Files.deleteIfExists(zipFileSystem.getPath(String
                                .format("/%s/%s", annex.getProduct().getAnnexesContainerName(), annex.getName().concat(getSignatureService().getSignatureFileSuffix()))));
            }
            catch (Exception e)
            {
                getLogger().log(
                        Level.SEVERE,
                        String.format("%s#deleteAnnexFromArchive: error when deleting "
                                + "annexs:%s from product:%s",
                                this.getClass().getSimpleName(),
                                annex.getName(),
                                annex.getProduct().getName()),
                        e);

                throw new ServiceFailure(
                        String.format("%s#deleteAnnexFromArchive: error when deleting "
                                + "annex:%s from product:%s",
                                this.getClass().getSimpleName(),
                                annex.getName(),
                                annex.getProduct().getName()),
                        e);
            }
        }

        return annexDeleted;
    }

    /**
     * Reads the whole archive file at archiveLocation/productName into memory; a folder-form
     * product cannot be read this way, since readAllBytes needs a regular file.
     */
    public final byte[] getCompleteArchive(Product product,
                                           String archiveLocation,
                                           FileSystem archiveSystem)
            throws ServiceFailure
    {
        byte[] archive = new byte[0];
        try
        {
            Path archiveLoc
                    = archiveSystem.getPath(archiveLocation, product.getName());
            archive = Files.readAllBytes(archiveLoc);
        }
        catch (Exception e)
        {
            getLogger().log(
                    Level.SEVERE,
                    String.format("%s#getCompleteArchive: error in obtaining the "
                            + "complete archive for product:%s",
                            this.getClass().getSimpleName(),
                            product.getName()),
                    e);

            throw new ServiceFailure(
                    String.format("%s#getCompleteArchive: error in obtaining the "
                            + "complete archive for product:%s",
                            this.getClass().getSimpleName(),
                            product.getName()),
                    e);
        }

        return archive;
    }

    /**
     * Files.write with no options creates the file or truncates and overwrites an existing one;
     * archiveLocation is the full target path and its folder must already exist. With
     * getCompleteArchive it allows an archive to be copied as raw bytes.
     */
    public final void writeCompleteArchive(String archiveLocation,
                                           byte[] archiveContent,
                                           FileSystem archiveSystem)
            throws ServiceFailure
    {
        try
        {
            Path fullArchiveLocation = archiveSystem.getPath(archiveLocation);
            Files.write(fullArchiveLocation, archiveContent);
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE,
                    String.format("%s#writeCompleteArchive: error in writing "
                            + "the complete archive:%s",
                            this.getClass().getSimpleName(), archiveLocation), e);

            throw new ServiceFailure(
                    String.format("%s#writeCompleteArchive: error in writing the "
                            + "complete archive:%s",
                            this.getClass().getSimpleName(),
                            archiveLocation), e);
        }
    }

    /**
     * Returns the path joined from base and more, creating it and any missing parents when absent;
     * base /data with more p1 and art gives /data/p1/art. An existing path is returned as is, even
     * if it is a file rather than a folder, and creation failures become ServiceFailure whose
     * message names only base.
     */
    public final Path assureProductStorageLocation(FileSystem storageSystem,
                                                   String base,
                                                   String... more)
            throws ServiceFailure
    {
        Path productStorage = storageSystem.getPath(base, more);

        if (!Files.exists(productStorage))
        {
            try
            {
                // createDirectories does not fail when the folder appears between the check and
                // this call, since an existing folder is accepted.
                productStorage = Files.createDirectories(productStorage);
            }
            catch (Exception e)
            {
                getLogger().log(Level.SEVERE,
                        String.format("%s#assureProductStorageLocation: error in creating product "
                                + "storage location:%s",
                                this.getClass().getSimpleName(), base), e);

                throw new ServiceFailure(
                        String.format("%s#assureProductStorageLocation: error in creating product "
                                + "storage location:%s",
                                this.getClass().getSimpleName(),
                                base), e);
            }
        }

        return productStorage;
    }

    /**
     * Chooses the root folder by operating system: the user.home system property on Linux, and the
     * user.documents system property on Windows and macOS, which must be given at launch with
     * -Duser.documents. An absent or empty user.documents throws RuntimeException, and so does any
     * other operating system; these are unchecked, unlike the ServiceFailure of the other methods.
     */
    public final String getDefaultRootLocation()
    {
        String location = null;

        if (SystemUtils.IS_OS_LINUX)
        {
            location = System.getProperty("user.home");
        }
        else if (SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_MAC_OSX)
        {
            location = System.getProperty("user.documents");

            if (Strings.isNullOrEmpty(location))
            {
                throw new RuntimeException(
                        String.format("user.documents system property not specified "
                                + "or empty for this OS. Please specify with -Duser.documents"));
            }
        }
        else
        {
            throw new RuntimeException(String.format("OS not supported"));
        }
        return location;
    }

    /**
     * Splits a path string with commons-io FilenameUtils into a pair of file name and folder
     * without trailing separator; /data/store/p1 gives p1 and /data/store. Both slash kinds count
     * as separators, and the split works on the string only, without checking that anything
     * exists.
     */
    public final Pair<String, String> extractNameAndRootLocation(
            String archiveLocation,
            FileSystem productArchiveSystem) throws ServiceFailure
    {
        Pair<String, String> nameAndRootLocation = null;

        try
        {
            // A bare name with no folder part yields an empty folder string, so archiveLocation p1
            // gives p1 and an empty root location.
            String fullArchiveLocation
                    = FilenameUtils.getFullPathNoEndSeparator(archiveLocation);
            String nameOfArchive = FilenameUtils.getName(archiveLocation);
            nameAndRootLocation = Pair.of(nameOfArchive, fullArchiveLocation);
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE,
                    String.format("%s#extractNameAndRootLocation: cannot extract "
                            + "file name and root location from the provided archive location:%s",
                            this.getClass().getSimpleName(),
                            archiveLocation), e);

            throw new ServiceFailure(
                    String.format("%s#extractNameAndRootLocation: cannot extract "
                            + "file name and root location from the provided archive location:%s",
                            this.getClass().getSimpleName(),
                            archiveLocation), e);
        }
        return nameAndRootLocation;
    }

    /**
     * Clears the "readOnly" field of a file system that reports itself as
     * read-only, through reflection, so that it can be written to.
     *
     * @param fileSystem The file system to workaround.
     * @return the same file system
     */
    private FileSystem applyFileSystemWorkaround(FileSystem fileSystem)
    {
        // Only read-only file systems are changed; a null or writable one is returned untouched.
        if (fileSystem != null && fileSystem.isReadOnly())
        {
            try
            {
                // getDeclaredField looks only at the concrete class, so a file system without a
                // field of that exact name, or one whose module denies access, throws here; the
                // error is logged and the file system is returned still read-only, so a later
                // write on it fails.
                Field readOnlyField
                        = fileSystem.getClass().getDeclaredField("readOnly");
                readOnlyField.setAccessible(true);
                readOnlyField.setBoolean(fileSystem, false);
            }
            catch (Exception e)
            {
                getLogger().log(Level.SEVERE,
                        String.format("%s#applyFileSystemWorkaround: error "
                                + "when applying filesystem workaroung",
                                this.getClass().getSimpleName()), e);
            }
        }
        return fileSystem;
    }

    /**
     * The single access point to the signer for every sign and verify call; it returns null when
     * the no-argument constructor was used.
     */
    private ContentSigner getSignatureService()
    {
        return this.signatureService;
    }
}
