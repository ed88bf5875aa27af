/*
 * Stand-in for the conversion engine (libraw2dng). No served package writes DNG, so its DNG call
 * stays a plain stand-in that converts nothing: it reads the input and the DCP profile, reports
 * progress and writes the output as a byte copy of the input. Its JPEG and TIFF calls are LibRaw's
 * real development of the raw (Debian's libraw-dev), the JPEG compressed with Debian's libjpeg.
 */

#include <stdio.h>
#include <stdlib.h>
#include <jpeglib.h>
#include <libraw/libraw.h>
#include "raw2dng.h"

/**
 * Reads the DCP profile through to its end; returns 0 if it cannot be read.
 */
static int readable(const char *path)
{
    char buf[65536];
    FILE *f = fopen(path, "rb");
    if (f == NULL)
        return 0;
    while (fread(buf, 1, sizeof(buf), f) > 0)
        ;
    int ok = !ferror(f);
    fclose(f);
    return ok;
}

/**
 * Reads the DCP profile (none if empty), then reports that the output is being written.
 * Returns NULL, else an error message.
 */
static const char *readProfileThenWrite(const char *dcp, const char *format, raw2dng_progress progress, void *context)
{
    char msg[64];

    if (dcp != NULL && dcp[0] != '\0') {
        progress("Reading DCP profile", context);
        if (!readable(dcp))
            return "cannot read the DCP profile";
    }

    snprintf(msg, sizeof(msg), "Writing %s file", format);
    progress(msg, context);
    return NULL;
}

/**
 * The DNG stand-in conversion: outfile becomes a copy of infile.
 */
static const char *convert(const char *infile, const char *outfile, const char *dcp, const char *format, raw2dng_progress progress, void *context)
{
    char buf[65536];
    size_t n;

    progress("Reading raw file", context);
    FILE *in = fopen(infile, "rb");
    if (in == NULL)
        return "cannot read the input file";

    const char *error = readProfileThenWrite(dcp, format, progress, context);
    if (error != NULL) {
        fclose(in);
        return error;
    }
    FILE *out = fopen(outfile, "wb");
    if (out == NULL) {
        fclose(in);
        return "cannot write the output file";
    }

    int writeFailed = 0;
    while ((n = fread(buf, 1, sizeof(buf), in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) {
            writeFailed = 1;
            break;
        }
    }
    int readFailed = ferror(in);
    fclose(in);
    if (fclose(out) != 0)
        writeFailed = 1;

    if (readFailed)
        return "cannot read the input file";
    if (writeFailed)
        return "cannot write the output file";
    return NULL;
}

const char *raw2dng_convert(const char *infile, const char *outfile, const char *dcp, int includeOriginal, raw2dng_progress progress, void *context)
{
    // A byte copy of the input already holds the original raw, so includeOriginal changes nothing.
    return convert(infile, outfile, dcp, "DNG", progress, context);
}

/**
 * Opens, unpacks and develops infile with LibRaw, reading the DCP profile on the way. Returns NULL
 * with *developed set (for libraw_close), else an error message.
 */
static const char *develop(const char *infile, const char *dcp, const char *format, libraw_data_t **developed, raw2dng_progress progress, void *context)
{
    progress("Reading raw file", context);
    libraw_data_t *raw = libraw_init(0);
    if (raw == NULL)
        return "cannot start LibRaw";
    int ret = libraw_open_file(raw, infile);
    if (ret == LIBRAW_SUCCESS)
        ret = libraw_unpack(raw);
    if (ret != LIBRAW_SUCCESS) {
        libraw_close(raw);
        return libraw_strerror(ret);
    }

    const char *error = readProfileThenWrite(dcp, format, progress, context);
    if (error != NULL) {
        libraw_close(raw);
        return error;
    }
    ret = libraw_dcraw_process(raw);
    if (ret != LIBRAW_SUCCESS) {
        libraw_close(raw);
        return libraw_strerror(ret);
    }
    *developed = raw;
    return NULL;
}

const char *raw2tiff_convert(const char *infile, const char *outfile, const char *dcp, raw2dng_progress progress, void *context)
{
    libraw_data_t *raw;
    const char *error = develop(infile, dcp, "TIFF", &raw, progress, context);
    if (error != NULL)
        return error;
    raw->params.output_tiff = 1;
    int ret = libraw_dcraw_ppm_tiff_writer(raw, outfile);
    libraw_close(raw);
    return ret == LIBRAW_SUCCESS ? NULL : "cannot write the output file";
}

const char *raw2jpeg_convert(const char *infile, const char *outfile, const char *dcp, raw2dng_progress progress, void *context)
{
    libraw_data_t *raw;
    const char *error = develop(infile, dcp, "JPEG", &raw, progress, context);
    if (error != NULL)
        return error;
    int ret;
    libraw_processed_image_t *image = libraw_dcraw_make_mem_image(raw, &ret);
    libraw_close(raw);
    if (image == NULL)
        return libraw_strerror(ret);

    // compressed in memory, so libjpeg meets no I/O error; the file is written below
    struct jpeg_compress_struct jpeg;
    struct jpeg_error_mgr jerr;
    unsigned char *buf = NULL;
    unsigned long size = 0;
    jpeg.err = jpeg_std_error(&jerr);
    jpeg_create_compress(&jpeg);
    jpeg_mem_dest(&jpeg, &buf, &size);
    jpeg.image_width = image->width;
    jpeg.image_height = image->height;
    jpeg.input_components = image->colors;
    jpeg.in_color_space = image->colors == 1 ? JCS_GRAYSCALE : JCS_RGB;
    jpeg_set_defaults(&jpeg);
    jpeg_set_quality(&jpeg, 90, TRUE);
    jpeg_start_compress(&jpeg, TRUE);
    while (jpeg.next_scanline < jpeg.image_height) {
        JSAMPROW row = image->data + (size_t)jpeg.next_scanline * image->width * image->colors;
        jpeg_write_scanlines(&jpeg, &row, 1);
    }
    jpeg_finish_compress(&jpeg);
    jpeg_destroy_compress(&jpeg);
    libraw_dcraw_clear_mem(image);

    FILE *out = fopen(outfile, "wb");
    int written = out != NULL && fwrite(buf, 1, size, out) == size;
    if (out != NULL && fclose(out) != 0)
        written = 0;
    free(buf);
    return written ? NULL : "cannot write the output file";
}
