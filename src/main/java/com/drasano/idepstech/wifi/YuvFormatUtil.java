/*
 * Picks the YUV layout for GlobalState by asking the first H.264 ("video/avc") encoder in
 * MediaCodecList which color formats it accepts. It then maps the first recognized format to a
 * YUV_FORMAT value.
 */
package com.drasano.idepstech.wifi;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.ipotensic.baselib.config.GlobalState;

public class YuvFormatUtil {

    public static int[] getMediaCodecList()

    {

        int numCodecs = MediaCodecList.getCodecCount();

        MediaCodecInfo codecInfo = null;

        // Stops at the first encoder that lists video/avc among its supported types. Decoders are
        // skipped.
        for (int i = 0; i < numCodecs && codecInfo == null; i++)

        {

            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

            if (!info.isEncoder()) {

                continue;

            }

            String[] types = info.getSupportedTypes();

            boolean found = false;

            for (int j = 0; j < types.length && !found; j++)

            {

                if (types[j].equals("video/avc"))

                {

                    found = true;

                }

            }

            if (!found)

                continue;

            codecInfo = info;

        }

        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType("video/avc");

        // The array keeps the codec's own order, which init depends on.
        return capabilities.colorFormats;

    }

    public  static GlobalState.YUV_FORMAT init(){
        for (int format : getMediaCodecList())

        {

            // Formats are tested in the codec's order, so the first one matching any of the four
            // branches decides the result, even if a later entry would match an earlier branch.
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {

//    支持nv12

                return GlobalState.YUV_FORMAT.NV12;

            } else if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {

                // 支持nv21

                return GlobalState.YUV_FORMAT.NV21;

            }  else if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                return GlobalState.YUV_FORMAT.YUV420;
            } else if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
                return GlobalState.YUV_FORMAT.YV12;
            }
        }


        // Reached when none of the codec's formats is one of the four handled here.
        return null;
    }
}
