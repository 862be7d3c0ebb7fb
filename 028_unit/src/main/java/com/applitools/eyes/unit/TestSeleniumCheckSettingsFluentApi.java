/*
 * Checks that each fluent setter on a window target returns a non-null SeleniumCheckSettings that
 * reports the value just passed in. Every test starts from a fresh Target.window(), applies one
 * setter or a chain of them, then reads the result back through the matching getter. The chained
 * tests show that later calls keep values set by earlier ones. Assigning each result to a
 * SeleniumCheckSettings variable also means the class compiles only while these methods return
 * that type.
 */
package com.applitools.eyes.unit;

import com.applitools.eyes.AccessibilityRegionType;
import com.applitools.eyes.Region;
import com.applitools.eyes.selenium.fluent.SeleniumCheckSettings;
import com.applitools.eyes.selenium.fluent.Target;
import com.applitools.eyes.utils.ReportingTestSuite;
import com.applitools.eyes.visualgrid.model.VisualGridOption;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class TestSeleniumCheckSettingsFluentApi extends ReportingTestSuite {

    @BeforeClass
    public void setup() {
        // Runs once before any test method in the class, because of TestNG's BeforeClass, and
        // passes the group name to the inherited suite.
        super.setGroupName("selenium");
    }

    @Test
    public void testSetDisableBrowserFetchingReturnType() {
        // Both the non-null check and the flag check are needed: a setter could return a settings
        // object that ignores its argument.
        SeleniumCheckSettings result = Target.window()
                .setDisableBrowserFetching(true);
        Assert.assertNotNull(result);
        Assert.assertTrue(result.isDisableBrowserFetching());
    }

    @Test
    public void testSendDomWithArgReturnType() {
        SeleniumCheckSettings result = Target.window()
                .sendDom(Boolean.TRUE);
        Assert.assertNotNull(result);
        Assert.assertTrue(result.isSendDom());
    }

    @Test
    public void testSendDomNoArgReturnType() {
        SeleniumCheckSettings result = Target.window()
                .sendDom();
        Assert.assertNotNull(result);
        Assert.assertTrue(result.isSendDom());
    }

    @Test
    public void testUseDomReturnType() {
        SeleniumCheckSettings result = Target.window()
                .useDom(true);
        Assert.assertNotNull(result);
        Assert.assertTrue(result.isUseDom());
    }

    @Test
    public void testEnablePatternsWithArgReturnType() {
        SeleniumCheckSettings result = Target.window()
                .enablePatterns(Boolean.TRUE);
        Assert.assertNotNull(result);
        Assert.assertTrue(result.isEnablePatterns());
    }

    @Test
    public void testEnablePatternsNoArgReturnType() {
        SeleniumCheckSettings result = Target.window()
                .enablePatterns();
        Assert.assertNotNull(result);
        Assert.assertTrue(result.isEnablePatterns());
    }

    @Test
    public void testFluentChainWithDisableBrowserFetching() {
        // The chain mixes true and false values, so the assertFalse on sendDom shows that the
        // false survives the setters that follow it, with fully() applied last.
        SeleniumCheckSettings result = Target.window()
                .setDisableBrowserFetching(true)
                .sendDom(false)
                .useDom(true)
                .enablePatterns(true)
                .fully();
        Assert.assertNotNull(result);
        Assert.assertTrue(result.isDisableBrowserFetching());
        Assert.assertFalse(result.isSendDom());
        Assert.assertTrue(result.isUseDom());
        Assert.assertTrue(result.isEnablePatterns());
    }

    @Test
    public void testFloatingWithMaxOffsetReturnType() {
        Region region = new Region(10, 20, 100, 50);
        SeleniumCheckSettings result = Target.window()
                .floating(5, region);
        Assert.assertNotNull(result);
        Assert.assertEquals(result.getFloatingRegions().length, 1);
    }

    @Test
    public void testFloatingWithOffsetParamsReturnType() {
        Region region = new Region(10, 20, 100, 50);
        // This overload takes four extra ints after the region. Only the region count is asserted
        // here, not the stored ints.
        SeleniumCheckSettings result = Target.window()
                .floating(region, 10, 20, 30, 40);
        Assert.assertNotNull(result);
        Assert.assertEquals(result.getFloatingRegions().length, 1);
    }

    @Test
    public void testAccessibilityRegionReturnType() {
        Region region = new Region(10, 20, 100, 50);
        SeleniumCheckSettings result = Target.window()
                .accessibility(region, AccessibilityRegionType.RegularText);
        Assert.assertNotNull(result);
        Assert.assertEquals(result.getAccessibilityRegions().length, 1);
    }

    @Test
    public void testVisualGridOptionsReturnType() {
        // This option is built with a String value, while the full-chain test below builds one
        // with a boolean. Each must produce exactly one option.
        VisualGridOption option = new VisualGridOption("key", "value");
        SeleniumCheckSettings result = Target.window()
                .visualGridOptions(option);
        Assert.assertNotNull(result);
        Assert.assertEquals(result.getVisualGridOptions().size(), 1);
    }

    @Test
    public void testWaitBeforeCaptureReturnType() {
        SeleniumCheckSettings result = Target.window()
                .waitBeforeCapture(500);
        Assert.assertNotNull(result);
        // The expected value is boxed with Integer.valueOf, so assertEquals compares two Integer
        // objects by equals.
        Assert.assertEquals(result.getWaitBeforeCapture(), Integer.valueOf(500));
    }

    @Test
    public void testFullFluentChainWithAllNewMethods() {
        Region floatingRegion = new Region(0, 0, 50, 50);
        Region accessibilityRegion = new Region(10, 10, 80, 80);
        VisualGridOption option = new VisualGridOption("myKey", true);

        // Mixes flag, region, option and wait setters in one chain. Each collection should hold
        // exactly one entry, and the wait should keep 200.
        SeleniumCheckSettings result = Target.window()
                .setDisableBrowserFetching(true)
                .floating(5, floatingRegion)
                .accessibility(accessibilityRegion, AccessibilityRegionType.LargeText)
                .visualGridOptions(option)
                .waitBeforeCapture(200)
                .fully();
        Assert.assertNotNull(result);
        Assert.assertTrue(result.isDisableBrowserFetching());
        Assert.assertEquals(result.getFloatingRegions().length, 1);
        Assert.assertEquals(result.getAccessibilityRegions().length, 1);
        Assert.assertEquals(result.getVisualGridOptions().size(), 1);
        Assert.assertEquals(result.getWaitBeforeCapture(), Integer.valueOf(200));
    }
}
