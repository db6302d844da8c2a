package com.garlatro.library.utils;

import be.ac.valtevel.lisa.idot.dicom.data.DICOMImage;
import be.ac.valtevel.lisa.idot.dicom.file.DICOMImageReader;
import be.ac.valtevel.lisa.idot.image.data.LISAImageGray16Bit;
import be.ac.valtevel.lisa.idot.image.file.LISAImageGray16BitReader;
import be.ac.valtevel.lisa.idot.image.file.LISAImageGray16BitWriter;

import java.io.File;

/**
 * Loads a DICOM image for the viewers. With the cache on, the parsed image is kept beside the .dcm
 * file as a .lisa file (pixels) and a .dcminfo file (window, rescale and scale values), and later
 * calls read those instead of parsing the DICOM file again.
 */
public class DicomUtils {

    /**
     * @param dcmPath  the DICOM file
     * @param useCache read the cached .lisa when there is one, and write it when there is none
     * @param lisaPath the cached pixels; null means dcmPath + ".lisa"
     * @param infoPath the cached values; null means dcmPath + ".dcminfo"
     */
    public static LISAImageGray16Bit getImage(String dcmPath, boolean useCache, String lisaPath, String infoPath) throws Exception {
        if (lisaPath == null) {
            lisaPath = dcmPath + ".lisa";
        }
        if (infoPath == null) {
            infoPath = dcmPath + ".dcminfo";
        }
        if (useCache && new File(lisaPath).exists()) {
            LISAImageGray16BitReader reader = new LISAImageGray16BitReader(lisaPath);
            try {
                return reader.parseImage(infoPath);
            } finally {
                reader.close();
            }
        }
        DICOMImageReader dicomReader = new DICOMImageReader(new File(dcmPath));
        DICOMImage dicomImage;
        try {
            dicomImage = dicomReader.parse();
        } finally {
            dicomReader.close();
        }
        LISAImageGray16Bit image = dicomImage.getImage();
        if (useCache) {
            LISAImageGray16BitWriter writer = new LISAImageGray16BitWriter(lisaPath);
            boolean written = false;
            try {
                writer.write(image, infoPath);
                writer.flush();
                written = true;
            } finally {
                try {
                    writer.close();
                } finally {
                    if (!written) {
                        new File(lisaPath).delete();
                    }
                }
            }
        }
        return image;
    }
}
