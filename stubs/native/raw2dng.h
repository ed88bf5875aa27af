/*
 * Stand-in for the conversion engine's interface (libraw2dng): see raw2dng.c.
 */

#ifndef RAW2DNG_H
#define RAW2DNG_H

/** Receives a progress message; context is the value given to the conversion call. */
typedef void (*raw2dng_progress)(const char *message, void *context);

/**
 * Each conversion reads infile and the DCP profile dcp (none if empty), writes outfile
 * and reports progress through progress. Returns NULL on success, else an error message.
 * includeOriginal asks the DNG to embed the original raw.
 */
const char *raw2dng_convert(const char *infile, const char *outfile, const char *dcp, int includeOriginal, raw2dng_progress progress, void *context);
const char *raw2tiff_convert(const char *infile, const char *outfile, const char *dcp, raw2dng_progress progress, void *context);
const char *raw2jpeg_convert(const char *infile, const char *outfile, const char *dcp, raw2dng_progress progress, void *context);

#endif
