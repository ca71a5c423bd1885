package de.galbevo.firstspirit.io.file;

import de.galbevo.common.function.Generator;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.firstspirit.io.ProgressListener;

import java.awt.Image;
import java.io.File;
import java.net.URI;

/**
 * ExternalFileBuilder can be used to generate a new instance of ExternalFile. To
 * define the source of the file, different generator functions can be used:
 * <ul><li><em>File</em>&nbsp;&nbsp;&nbsp;&nbsp;a file</li>
 *     <li><em>FileGenerator</em>&nbsp;&nbsp;&nbsp;&nbsp;as a function to provide files</li>
 *     <li><em>Image</em>&nbsp;&nbsp;&nbsp;&nbsp;an Image</li>
 *     <li><em>URI</em>&nbsp;&nbsp;&nbsp;&nbsp;any URI (file, http, ftp))</li>
 * </ul>
 *
 * <p>
 *
 * Examples:<br/>
 * ExternalFileBuilder builder = ExternalFileBuilder.FILE.invoke(_file);
 * <pre>
 *   ExternalFileBuilder builder;
 *
 *   // by a file
 *   File file = new File("/tmp/media.jpg");
 *   builder = ExternalFileBuilder.FILE.invoke(file);
 *
 *   // by a file generator
 *   UnaryFunction<File, ProgressListener> fileCreator = ...
 *   builder = ExternalFileBuilder.FILEGENERATOR.invoke(fileCreator);
 *
 *   // by an image
 *   Image image = ImageIO.read(new File("/tmp/pic.gif"));
 *   builder = ExternalFileBuilder.IMAGE.invoke(image);
 *
 *   // by a uri
 *   URI uri = URI.create("ftp://ftp.sample-host.example/pub/docs/manual.pdf");
 *   builder = ExternalFileBuilder.URI.invoke(uri);
 *
 *   // create ExternalFile
 *   ExternalFile file = builder.create();
 * </pre>
 *
 * @see ExternalFile
 *
 */

public interface ExternalFileBuilder {
    /**
     * This generator creates an ExternalFile based on an existing File.
     */
    UnaryFunction<ExternalFileBuilder, File> FILE = new UnaryFunction<ExternalFileBuilder, File>() {
        // No check is done here; a null File leads to a NullPointerException later, in
        // FileProviderFile.getName and similar calls.
        @Override
        public ExternalFileBuilder invoke(final File parameter) {
            // A File source is treated as always loaded, and its metadata is read directly from
            // the file system.
            return new ExternalFileBuilderImpl(new FileProviderFile(parameter));
        }
    };

    /**
     * This generator creates an ExternalFile based on a generator-function for Files.
     */
    UnaryFunction<ExternalFileBuilder, UnaryFunction<File, ProgressListener>> FILEGENERATOR =
            new UnaryFunction<ExternalFileBuilder, UnaryFunction<File, ProgressListener>>() {
                // The function is called only once, on the first access that needs the file, and
                // receives the ProgressListener of that access. Its result, including null, is
                // cached.
                @Override
                public ExternalFileBuilder invoke(final UnaryFunction<File, ProgressListener> parameter) {
                    // getName, getFileType and the other metadata calls also trigger the function,
                    // so asking only for the name can already run it.
                    return new ExternalFileBuilderImpl(new FileProviderFileGenerator(parameter));
                }
            };

    /**
     * This generator creates an ExternalFile based on an Image.
     */
    UnaryFunction<ExternalFileBuilder, Image> IMAGE = new UnaryFunction<ExternalFileBuilder, Image>() {
        // The image is written to a temporary file only on first access. Only a BufferedImage can
        // be written; other Image types give no data.
        @Override
        public ExternalFileBuilder invoke(final Image parameter) {
            // The file type is always reported as FILE and the media type as PICTURE, even if the
            // image cannot be written.
            return new ExternalFileBuilderImpl(new FileProviderImage(parameter));
        }
    };


    /**
     * This generator creates an ExternalFile based on an URI.
     */
    UnaryFunction<ExternalFileBuilder, URI> URI = new UnaryFunction<ExternalFileBuilder, URI>() {
        // A "file" URI is used in place, while any other scheme is downloaded into a temporary
        // file on first access. A URI that is not absolute results in no data.
        @Override
        public ExternalFileBuilder invoke(final URI parameter) {
            // Deriving the extension asks MimeUtilFacade with the URI's URL, which can contact the
            // remote host before any download.
            return new ExternalFileBuilderImpl(new FileProviderURI(parameter));
        }
    };

    /**
     * Define the name of the ExternalFile.
     * @param name name of the ExternalFile
     * @return the builder
     * @see ExternalFile#getName()
     */
    ExternalFileBuilder setName(String name);

    /**
     * Define the file extension of the ExternalFile. The leading dot
     * can be omitted.
     * @param extension file extension of the ExternalFile
     * @return the builder
     * @see ExternalFile#getExtension()
     */
    ExternalFileBuilder setExtension(String extension);

    /**
     * Set a given attribute set to the ExternalFile.
     * @param attributes attributes to add to the ExternalFile
     * @return the builder
     * @see ExternalFile#getAttributes()
     * @see ExternalFileAttributes
     */
    ExternalFileBuilder setAttributes(ExternalFileAttributes attributes);

    /**
     * Set a given generator for attributes to the ExternalFile.
     * @param attributes generator to create attributes for the ExternalFile
     * @return the builder
     * @see ExternalFile#getAttributes()
     * @see ExternalFileAttributes
     */
    ExternalFileBuilder setAttributes(Generator<ExternalFileAttributes> attributes);

    /**
     * Generate the ExternalFile.
     * @return the generated ExternalFile
     */
    ExternalFile create();
}
