/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.product;

import java.util.List;

/** The product's standard settings: the forms it leaves out. */
public interface ProductSettingService {
    List<String> getFormBlackList();

    List<String> getFormBlackListByAppId(String appId);
}
