#!/bin/bash
# Builds the app's JNI libraries for the host into OUTDIR: bash src/main/c/build.sh OUTDIR
# Needs gcc, pkg-config and the dev packages of libavformat, libavcodec, libswscale, libavutil, x264.
set -euo pipefail
OUT="$1"
SRC="$(cd "$(dirname "$0")" && pwd)"
JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$OUT"
CFLAGS="-O2 -Wall -shared -fPIC -Wl,--no-undefined -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
AV="$(pkg-config --cflags --libs libavformat libavcodec libswscale libavutil)"
# shellcheck disable=SC2086
gcc $CFLAGS -o "$OUT/libffmpeg.so" "$SRC/ffmpeg_player.c" $AV
gcc $CFLAGS -o "$OUT/libyuv2rgb.so" "$SRC/yuv2rgb.c"
gcc $CFLAGS -o "$OUT/libx264sdk.so" "$SRC/x264sdk.c" $(pkg-config --cflags --libs x264)
gcc $CFLAGS -pthread -o "$OUT/libmp4Muxer.so" "$SRC/mp4_muxer.c" $AV
