// Stand-in for the host's description of an encryption algorithm: its name and key lengths.
package kd.bos.crypto;

import java.util.List;

public class AlgorithmDesc {
    private final String transformation;
    private final List<Integer> support;

    public AlgorithmDesc(String transformation, List<Integer> support) {
        this.transformation = transformation;
        this.support = support;
    }

    public String getTransformation() {
        return transformation;
    }

    public List<Integer> getSupport() {
        return support;
    }
}
