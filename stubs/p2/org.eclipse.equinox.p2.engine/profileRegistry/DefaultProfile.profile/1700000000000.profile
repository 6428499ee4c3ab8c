<?xml version='1.0' encoding='UTF-8'?>
<?profile version='1.0.0'?>
<!-- Stand-in for the installed product's p2 profile: plain and empty. The build copies it into
     the p2 data area of target/runtime. -->
<profile id='DefaultProfile' timestamp='1700000000000'>
  <properties size='0'/>
  <units size='0'/>
  <iusProperties size='0'/>
</profile>
