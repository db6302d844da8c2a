// { "framework": "Vue" }
/* Weex bundle for the consultation-circle detail page (MedicalDynamicInfoActivity renders it with
   the options {id, cookie, version}). It asks the server for the shared consultation and lets the
   EMR, DICOM, files and doctor-page modules open the native screens. */
(function (weex) {
  var modules = { emr: weex.requireModule('EMRModule'), dicom: weex.requireModule('DICOMModule'),
    files: weex.requireModule('FilesModule'), doctor: weex.requireModule('IntoDoctorPageModule') };
  var config = weex.config || {};
  var id = config.id;
  var stream = weex.requireModule('stream');
  stream.fetch({ method: 'GET', type: 'json', headers: { Cookie: config.cookie },
      url: 'https://api.consult.example/app/consultation-circle/patient-infos?shareId=' + id },
    function (res) {
      if (res.ok && res.data && res.data.code === 0) {
        modules.emr.callback(id, '', 'EMR');
      }
    });
  weex.document.body.appendChild(weex.document.createElement('text', { attr: { value: 'Consultation ' + id } }));
})(this.weex || {});
