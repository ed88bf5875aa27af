/*
 * Stand-in for the conversion engine (libraw2dng). No served package writes DNG, so this
 * plain stand-in converts nothing: it reads the input and the DCP profile, reports progress
 * and writes the output as a byte copy of the input.
 */

#include <stdio.h>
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
 * The shared stand-in conversion: outfile becomes a copy of infile.
 */
static const char *convert(const char *infile, const char *outfile, const char *dcp, const char *format, raw2dng_progress progress, void *context)
{
    char buf[65536];
    char msg[64];
    size_t n;

    progress("Reading raw file", context);
    FILE *in = fopen(infile, "rb");
    if (in == NULL)
        return "cannot read the input file";

    if (dcp != NULL && dcp[0] != '\0') {
        progress("Reading DCP profile", context);
        if (!readable(dcp)) {
            fclose(in);
            return "cannot read the DCP profile";
        }
    }

    snprintf(msg, sizeof(msg), "Writing %s file", format);
    progress(msg, context);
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

const char *raw2tiff_convert(const char *infile, const char *outfile, const char *dcp, raw2dng_progress progress, void *context)
{
    return convert(infile, outfile, dcp, "TIFF", progress, context);
}

const char *raw2jpeg_convert(const char *infile, const char *outfile, const char *dcp, raw2dng_progress progress, void *context)
{
    return convert(infile, outfile, dcp, "JPEG", progress, context);
}
