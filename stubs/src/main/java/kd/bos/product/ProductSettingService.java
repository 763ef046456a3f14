/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.product;

import java.util.List;

/** The product's settings: the forms left out of the standard product. */
public interface ProductSettingService {
    List<String> getFormBlackList();

    List<String> getFormBlackListByAppId(String appId);
}
